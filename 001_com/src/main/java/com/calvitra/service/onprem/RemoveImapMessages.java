/*
 * Deletes one IMAP message from its own folder: it opens the folder read-write if needed, marks
 * the message deleted, then expunges.
 */
package com.calvitra.service.onprem;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.internet.MimeMessage;

public class RemoveImapMessages {

    public void process(MimeMessage message) throws Exception {
      Folder inbox = message.getFolder();
      boolean openedHere = false;
      if (!inbox.isOpen()) { inbox.open(Folder.READ_WRITE); openedHere = true; }
      try {
        message.setFlag(Flags.Flag.DELETED, true);
        inbox.expunge();
      } finally {
        if (openedHere) { inbox.close(false); }
      }
  }

}
