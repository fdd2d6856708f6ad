/*
 * Spring Data repository; findByMessageId returns null when absent and throws when several rows
 * match.
 */
package com.calvitra.domain;

import org.springframework.data.repository.CrudRepository;

public interface EmailScanByEmailStatusStore extends CrudRepository<EmailScanByEmailStatus, Long> {

  EmailScanByEmailStatus findByMessageId(String messageId);

}
