/*
 * Spring Data repository for EmailConfig; findFirstByOrderByIdAsc returns the lowest-id row, null
 * when empty.
 */
package com.calvitra.domain;

import org.springframework.data.repository.CrudRepository;

public interface EmailConfigStore extends CrudRepository<EmailConfig, Long> {

  EmailConfig findFirstByOrderByIdAsc();

}
