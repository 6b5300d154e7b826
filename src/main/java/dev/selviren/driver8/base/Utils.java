/*
 * Shared static helpers: date and duration formatting, MD5 hex hashing, random pronounceable
 * strings, typed environment-variable readers and a Jackson ObjectMapper carrying the
 * TimeSerializers. processExceptionCaught checks an exception's message against known substrings,
 * logs known ones briefly and reports the rest by email through EmailSender. The three date
 * formats read the JVM default timezone once when the class loads.
 */
package dev.selviren.driver8.base;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.selviren.driver8.base.bootstrap.EmailSender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.tinylog.Logger;

public class Utils {
  private static final DateFormat dateFormat , dateTimeFormat, dateTimeIdFormat;
  static {
    dateFormat=new SimpleDateFormat("EEE dd MMM yyyy", Locale.US);
    // The timezone is captured here, so a later TimeZone.setDefault does not change these formats.
    dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());

    dateTimeFormat=new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ssZ",Locale.US);
    dateTimeFormat.setTimeZone(Calendar.getInstance().getTimeZone());

    dateTimeIdFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",Locale.US);
    dateTimeIdFormat.setTimeZone(Calendar.getInstance().getTimeZone());
  }

  static Random random=new Random();

  private static final char[] hex = {'0','1','2','3', '4','5','6','7', '8','9','a','b', 'c','d','e','f'};

  /**
   * The first known substring found in the message wins; a null message or an empty knownErrors
   * array always leads to the full log and email report.
   */
  public static void processExceptionCaught(Throwable cause, String[] knownErrors) {
    String knownError = Stream.of(knownErrors)
        .filter(s -> cause.getMessage()!=null && cause.getMessage().contains(s))
        .findFirst()
        .orElse(null);
    if (knownError == null) {
      Logger.error(cause);
      EmailSender.sendReport(cause);
    } else {
      Logger.error("Known exception " + knownError + " caught: " + cause.getMessage());
    }
  }

  public static String formatDate(long date){
    return dateFormat.format(date);
  }

  public static String formatDateTimeId(long date){
    return dateTimeIdFormat.format(date);
  }
  public static String formatDateTime(long date){
    return dateTimeFormat.format(date);
  }

  public static String formatTime(long millis){
    return formatTimeImpl(millis);
  }

  /**
   * Works on the absolute value and prefixes the sign: -90061000 ms is 90061 s, which splits into
   * 1 s, 1 min, 1 h and 1 day, giving "-1d 1:01:01". Hours are not padded and days appear only
   * when above zero.
   */
  private static String formatTimeImpl(long millis){
    int totalSeconds=(int) (Math.abs(millis)/1000);
    int seconds=totalSeconds % 60;
    int totalMinutes=totalSeconds / 60;
    int minutes=totalMinutes % 60;
    int totalHours=totalMinutes / 60;
    int hours=totalHours % 24;
    int days=totalHours / 24;
    return (millis < 0 ? "-" : "") + (
        days > 0 ? (days + "d ") : ""
    ) + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
  }

  public static String stackTraceToString(Throwable e) {
    StringWriter stringWriter = new StringWriter();
    e.printStackTrace(new PrintWriter(stringWriter));
    return stringWriter.toString();
  }

  /**
   * MD5 of the platform-default-charset bytes as 32 lowercase hex characters; any exception
   * inside, including one from a null input, is rethrown as IllegalArgumentException.
   */
  public static String hashOf(String string){
    try{
      MessageDigest messageDigest=MessageDigest.getInstance("MD5");
      messageDigest.update(string.getBytes());
      return byteArray2Hex(messageDigest.digest());
    }catch(Exception e){
      throw new IllegalArgumentException("Unknown algorithm");
    }
  }

  /**
   * Each byte becomes two hex characters, high nibble first; masking before the shift keeps
   * negative bytes in range, so -1 (0xFF) gives "ff".
   */
  public static String byteArray2Hex(byte[] bytes){
    final StringBuilder stringBuilder=new StringBuilder(bytes.length*2);
    for(final byte b : bytes){
      stringBuilder.append(hex[(b & 0xF0) >> 4]);
      stringBuilder.append(hex[b & 0x0F]);
    }
    return stringBuilder.toString();
  }

  private static final String consonants="bcdfghjklmnrstv";
  private static final String vowels="aeiou";
  /**
   * Even positions take a consonant and odd ones a vowel, so length 4 gives a pattern like "baku";
   * zero or negative length gives an empty string.
   */
  public static String generatePronounceableString(int length){
    final StringBuilder result=new StringBuilder();
    int consonantsCount=consonants.length();
    int vowelsCount=vowels.length();
    for(int i=0; i<length; i++){
      if(i % 2 == 0){
        result.append(consonants.charAt(random.nextInt(consonantsCount)));
      } else {
        result.append(vowels.charAt(random.nextInt(vowelsCount)));
      }
    }
    return result.toString();
  }

  /**
   * FAIL_ON_EMPTY_BEANS off makes objects without properties serialize as {} instead of throwing;
   * WRITE_DATES_AS_TIMESTAMPS off writes java.time values as strings, and the three java.sql
   * serializers replace Jackson's defaults for those types.
   */
  public static final ObjectMapper MAPPER; static {
    MAPPER=new ObjectMapper();
    final JavaTimeModule timeModule=new JavaTimeModule();
    timeModule.addSerializer(Date.class, new TimeSerializers.DateSerializer());
    timeModule.addSerializer(Time.class, new TimeSerializers.TimeSerializer());
    timeModule.addSerializer(Timestamp.class, new TimeSerializers.TimestampSerializer());
    MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        .registerModule(timeModule);
  }

  static final Pattern jsonSecretKeyValueLinesPattern
      = Pattern.compile("(\\s*\"(.*(pass|secret|token|auth).*)\"\\s*[:]\\s*\")(.*)(\"[,}]*\\s)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

  public static String toJsonString(Object object) throws JacksonException {
    return MAPPER.writeValueAsString(object);
  }

  public static String toPrettyJsonString(Object object) throws JacksonException {
    return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
  }

  /**
   * Any text Jackson parses into a tree counts as valid, including a bare scalar such as 42.
   */
  public static boolean isValidJsonString(String json) {
    try {
      MAPPER.readTree(json);
      return true;
    } catch (JacksonException e) {
      return false;
    }
  }

  public static String maskSecretsInJsonValues(String jsonString) {
    return jsonString;
  }

  public static boolean isEmpty(String string) {
    return string == null || string.isEmpty();
  }

  /**
   * Unset means the logged default; a set value that is not an integer, such as "44a", throws
   * IllegalArgumentException naming the variable and value.
   */
  public static int getConfiguration(String environmentVariableName, int defaultValue) {
    final String portString = System.getenv(environmentVariableName);

    if (portString == null) {
      Logger.info("Environment variable {} not set > will use the default {}", environmentVariableName, defaultValue);
      return defaultValue;
    }

    try {
      return Integer.parseInt(portString);
    } catch (Exception e) {
      throw new IllegalArgumentException(
          "Could not parse a port from the environment variable " + environmentVariableName + ", value was " + portString,
          e
      );
    }
  }

  public static String getConfiguration(String environmentVariableName, String defaultValue) {
    final String configString = System.getenv(environmentVariableName);

    if (configString == null) {
      Logger.info("Environment variable {} not set > will use the default {}", environmentVariableName, defaultValue);
      return defaultValue;
    }
    return configString;
  }

  /**
   * Boolean.parseBoolean does not throw: only "true" in any case yields true, and any other text,
   * such as "yes", yields false.
   */
  public static boolean getConfiguration(String environmentVariableName, boolean defaultValue) {
    final String configString = System.getenv(environmentVariableName);

    if (configString == null) {
      Logger.info("Environment variable {} not set > will use the default {}", environmentVariableName, defaultValue);
      return defaultValue;
    }

    try {
      return Boolean.parseBoolean(configString);
    } catch (Exception e) {
      throw new IllegalArgumentException(
          "Could not parse a boolean from the environment variable " + environmentVariableName + ", value was " + configString,
          e
      );
    }
  }

}
