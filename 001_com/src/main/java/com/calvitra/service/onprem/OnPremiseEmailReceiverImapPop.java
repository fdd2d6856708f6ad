/*
 * Polls an IMAP or POP3 mailbox with Jakarta Mail, hands each message to the scan service, and
 * deletes it from the mailbox afterwards. The EmailConfig's inbound protocol names the Jakarta
 * Mail store (imap, imaps, pop3, pop3s), its ImapPopAuth gives server, port and login, and its
 * inbound overrides (lines of key=value, e.g. mail.imap.timeout=5000) are added to the session
 * properties. IMAP messages are expunged one by one; POP3 messages are flagged and removed when the
 * inbox is closed. testConnection logs in and opens the inbox without touching any mail.
 */
package com.calvitra.service.onprem;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.EmailConfig;
import com.calvitra.domain.Message;
import com.calvitra.domain.onprem.email.ImapPopAuth;
import com.calvitra.exceptions.PasswordEncryptionException;
import com.calvitra.service.ScanByEmailService;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OnPremiseEmailReceiverImapPop implements OnPremiseEmailReceiver {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnPremiseEmailReceiverImapPop.class);
    private static final String INBOX = "INBOX";

    @Autowired
    private ScanByEmailService scanByEmailService;

    /**
     * Supplies the on-prem account; receive processes mail only when that account exists and is
     * named "default", as the Graph receiver does.
     */
    @Autowired
    private AccountInfo accountStore;

    private final RemoveImapMessages removeImapMessages = new RemoveImapMessages();

    /**
     * One polling pass over the inbox. A failure to connect or open the inbox ends the pass after
     * logging; a failure on one message is logged and the loop moves on.
     */
    @Override
    public void downloadAndProcessEmails(EmailConfig emailConfig) throws PasswordEncryptionException {
        Store store = null;
        Folder inbox = null;
        try {
            store = connect(emailConfig);
            inbox = store.getFolder(INBOX);
            inbox.open(Folder.READ_WRITE);
            for (jakarta.mail.Message message : inbox.getMessages()) {
                try {
                    receive((MimeMessage) message, emailConfig);
                } catch (MessagingException e) {
                    LOGGER.error("Problem processing email from mailbox", e);
                }
            }
        } catch (MessagingException | IOException e) {
            LOGGER.error("Problem reading mailbox {} on {}", emailConfig.getInboundAuthNonGraph().getUsername(),
                    emailConfig.getInboundAuthNonGraph().getServer(), e);
        } finally {
            close(store, inbox);
        }
    }

    /**
     * The message is deleted whether scanning succeeds, fails, or is skipped because no "default"
     * account exists.
     */
    @Override
    public void receive(MimeMessage message, EmailConfig emailConfig) throws MessagingException {
        if (message != null) {
            LOGGER.info("Processing message ");
            Account acct = accountStore.getOnPremAccount().orElse(null);
            try {
                if (acct != null && acct.getAccountName().equals("default")) {
                    String messageId = message.getMessageID();
                    scanByEmailService.setLastPollTime(new java.util.Date().getTime());
                    scanByEmailService.setLastPollMessageId(messageId);
                    scanByEmailService.processInboundEmail(message, messageId, true);
                } else {
                    LOGGER.error("Cannot process inbound email as no account defined in database");
                }
            } catch (Exception ex) {
                LOGGER.error("Error processing inbound email ", ex);
            } finally {
                LOGGER.debug("About to delete message : {}", message.getMessageID());
                try {
                    deleteMessage(message, emailConfig);
                } catch (Exception e) {
                    LOGGER.error("Problem deleting email {}", message.getMessageID(), e);
                }
            }
        } else {
            LOGGER.info("Message to process is null. So no message processed");
        }
    }

    @Override
    public Message testConnection(EmailConfig emailConfig) {
        Store store = null;
        Folder inbox = null;
        Message msg;
        try {
            store = connect(emailConfig);
            inbox = store.getFolder(INBOX);
            inbox.open(Folder.READ_ONLY);
            msg = Message.builder().normal("Success -The connection was successful.").type(Message.Type.SUCCESS).build();
        } catch (Exception e) {
            LOGGER.error("Exception testing connection", e);
            msg = Message.builder().normal(OnPremiseEmailReceiverGraph.FAILED_DASH + e.getMessage()).type(Message.Type.WARNING).build();
        } finally {
            close(store, inbox);
        }
        return msg;
    }

    private Store connect(EmailConfig emailConfig) throws MessagingException, IOException, PasswordEncryptionException {
        ImapPopAuth auth = emailConfig.getInboundAuthNonGraph();
        Properties props = new Properties();
        if (emailConfig.getInboundOverrides() != null) {
            props.load(new StringReader(emailConfig.getInboundOverrides()));
        }
        Session session = Session.getInstance(props);
        Store store = session.getStore(emailConfig.getInboundEmailProtocol());
        store.connect(auth.getServer(), auth.getPort(), auth.getUsername(), auth.getPassword());
        return store;
    }

    private void deleteMessage(MimeMessage message, EmailConfig emailConfig) throws Exception {
        if (emailConfig.getInboundEmailProtocol().startsWith("imap")) {
            removeImapMessages.process(message);
        } else {
            // POP3 cannot expunge; the flagged message is removed when the inbox closes with expunge.
            message.setFlag(Flags.Flag.DELETED, true);
        }
    }

    private void close(Store store, Folder inbox) {
        try {
            if (inbox != null && inbox.isOpen()) {
                inbox.close(inbox.getMode() == Folder.READ_WRITE);
            }
        } catch (MessagingException e) {
            LOGGER.error("Problem closing mailbox", e);
        }
        try {
            if (store != null) {
                store.close();
            }
        } catch (MessagingException e) {
            LOGGER.error("Problem closing mailbox", e);
        }
    }
}
