package com.calvitra.mail;

import jakarta.activation.DataHandler;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads and writes GreenMail mailboxes (SMTP 3025, IMAP 3143); GreenMail's own accounts log in with the address as password. */
final class Mailbox {

    private static final Pattern LINK = Pattern.compile("href=\"https?://[^/\"]+(/[^\"]*)\"");

    private Mailbox() {
    }

    /** Waits up to 60 s until the address holds at least count messages; returns them as raw MIME text. */
    static List<String> await(String address, int count) throws Exception {
        for (int i = 0; i < 60; i++) {
            List<String> messages = read(address);
            if (messages.size() >= count) {
                return messages;
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("no " + count + " messages for " + address);
    }

    static List<String> read(String address) throws Exception {
        List<String> messages = new ArrayList<>();
        Store store = Session.getInstance(new Properties()).getStore("imap");
        try {
            store.connect("localhost", 3143, address, address);
        } catch (jakarta.mail.AuthenticationFailedException e) {
            return messages; // no account yet: nothing delivered
        }
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        for (Message m : inbox.getMessages()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            m.writeTo(out);
            messages.add(out.toString(java.nio.charset.StandardCharsets.UTF_8));
        }
        store.close();
        return messages;
    }

    /** Path and query of the first link in the mail that contains the given path part (quoted-printable undone). */
    static String link(String mime, String part) {
        Matcher m = LINK.matcher(mime.replace("=\r\n", "").replace("=3D", "="));
        while (m.find()) {
            if (m.group(1).contains(part)) {
                return m.group(1);
            }
        }
        throw new AssertionError("no link to " + part);
    }

    /** A message from sender with an optional attachment. */
    static MimeMessage message(String from, String to, String subject, String fileName, byte[] content) throws Exception {
        Properties smtp = new Properties();
        smtp.put("mail.smtp.host", "localhost");
        smtp.put("mail.smtp.port", "3025");
        MimeMessage message = new MimeMessage(Session.getInstance(smtp));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, to);
        message.setSubject(subject);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("please scan");
        multipart.addBodyPart(text);
        if (fileName != null) {
            MimeBodyPart file = new MimeBodyPart();
            file.setDataHandler(new DataHandler(new ByteArrayDataSource(content, "application/octet-stream")));
            file.setFileName(fileName);
            multipart.addBodyPart(file);
        }
        message.setContent(multipart);
        message.saveChanges();
        return message;
    }

    /** Sends through GreenMail's SMTP (the message's session names it). */
    static void send(MimeMessage message) throws Exception {
        Transport.send(message, message.getAllRecipients());
    }
}
