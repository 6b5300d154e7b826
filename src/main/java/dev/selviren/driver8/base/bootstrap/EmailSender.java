/*
 * Sends plain-text mail over SMTP through one lazily created instance whose mail session is built
 * once, from the configured host and port and a single timeout used for connecting, reading and
 * writing. send addresses a message from the fixed sender to the parsed recipients, hands it to
 * the transport and logs the subject, propagating any MessagingException. sendReport goes through
 * the same instance and logs, rather than throws, any failure.
 */
package dev.selviren.driver8.base.bootstrap;

import dev.selviren.driver8.base.Utils;
import dev.selviren.driver8.base.Z_StaticConfig;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import org.tinylog.Logger;

/**
 * Sends the operator's mails (start-up, shut-down, error reports) over SMTP.
 */
public class EmailSender {

  private static final String OPERATOR = "operator@mail.example";
  private static final String SENDER = "driver8@localhost";

  private static EmailSender instance;

  /**
   * Synchronized so that concurrent first calls create only one instance, and so configure only
   * one session.
   */
  public static synchronized EmailSender getInstance() {
    if (instance == null) {
      instance = new EmailSender();
    }
    return instance;
  }

  private final Session mailSession;

  private EmailSender() {
    Properties properties = new Properties();
    properties.put("mail.smtp.host", Utils.getConfiguration(Z_StaticConfig.SMTP_HOST_ENV_NAME, Z_StaticConfig.DEFAULT_SMTP_HOST));
    properties.put("mail.smtp.port", String.valueOf(Utils.getConfiguration(Z_StaticConfig.SMTP_PORT_ENV_NAME, Z_StaticConfig.DEFAULT_SMTP_PORT)));
    properties.put("mail.smtp.connectiontimeout", String.valueOf(Z_StaticConfig.SMTP_TIMEOUT));
    properties.put("mail.smtp.timeout", String.valueOf(Z_StaticConfig.SMTP_TIMEOUT));
    properties.put("mail.smtp.writetimeout", String.valueOf(Z_StaticConfig.SMTP_TIMEOUT));
    // Session.getInstance builds a new session from these properties rather than sharing the
    // default session.
    mailSession = Session.getInstance(properties);
  }

  public void send(String to, String subject, String text) throws MessagingException {
    MimeMessage message = new MimeMessage(mailSession);
    message.setFrom(new InternetAddress(SENDER));
    // InternetAddress.parse accepts a comma-separated list, so one call can address several
    // recipients; a malformed list throws AddressException, which is a MessagingException.
    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
    message.setSubject(subject);
    message.setText(text);
    // Blocks until the server accepts or rejects the message, bounded by the timeouts set in the
    // constructor.
    Transport.send(message);
    Logger.info("Mail '{}' sent to {}", subject, to);
  }

  /**
   * Mails the stack trace of an unexpected error to the operator; never throws.
   */
  public static void sendReport(Throwable throwable) {
    try {
      // The subject carries throwable.toString(), that is the class name and any message, and the
      // body carries the full stack trace.
      getInstance().send(OPERATOR, "DriverEight error: " + throwable, Utils.stackTraceToString(throwable));
    } catch (Exception e) {
      Logger.error("Could not mail the error report: {}", e.getMessage());
    }
  }
}
