/*
 * Jackson serializers that write java.sql Date, Time and Timestamp as ISO-8601 UTC strings with a
 * seven-digit fraction; Utils registers them on its shared ObjectMapper. Each formats the value's
 * millisecond instant with ISO_INSTANT and then reshapes the string.
 */
package dev.selviren.driver8.base;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.google.common.base.Strings;

import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;

public class TimeSerializers {

    // The DateTimeFormatter needs to be thread-safe, and we can reuse it from this serializer class
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_INSTANT;

    public static class DateSerializer extends JsonSerializer<Date> {
        @Override
        public void serialize(Date date, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
            // ISO_INSTANT prints no fraction when it is zero, so a value at a whole minute such as
            // ...T00:00:00Z becomes ...T00:00:00.0000000Z after the replace.
            jsonGenerator.writeString(
                    dateTimeFormatter
                            .format(new java.util.Date(date.getTime()).toInstant())
                            .replace("00Z", "00.0000000Z")
            );
        }
    }

    public static class TimeSerializer extends JsonSerializer<Time> {
        @Override
        public void serialize(Time time, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
            // Example: getTime 45123 gives millis 123 and fraction "1230000"; the formatted
            // instant is cut at '.', the fraction appended and only the part after 'T' kept,
            // giving "00:00:45.1230000". With no milliseconds there is no '.', so the Z survives
            // the cut, and the final replace removes it.
            long millis = time.getTime() % 1000;
            String fractionalPart = String.format("%03d0000", millis);
            jsonGenerator.writeString(
                    (dateTimeFormatter
                            .format(new java.util.Date(time.getTime()).toInstant()).split("\\.")[0]
                            + "." + fractionalPart).split("T")[1].replace("Z", "")
            );
        }
    }

    public static class TimestampSerializer extends JsonSerializer<Timestamp> {
        @Override
        public void serialize(Timestamp timestamp, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
            // Nanos are padded to nine digits, then cut to seven: 5,000,000 becomes "005000000",
            // then "0050000". Any Z left before the fraction is removed and one Z appended at the
            // end.
            String nanoSeconds = String.valueOf(timestamp.getNanos());
            int prefixZeroes = 9 - nanoSeconds.length();
            nanoSeconds = Strings.repeat("0", prefixZeroes) + nanoSeconds;
            nanoSeconds = nanoSeconds.substring(0, 7);
            jsonGenerator.writeString(
                    (dateTimeFormatter
                            .format(new java.util.Date(timestamp.getTime()).toInstant()).split("\\.")[0]
                            + "." + nanoSeconds
                    ).replace("Z", "") + "Z"
            );
        }
    }
}
