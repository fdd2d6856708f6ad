/*
 * Spring Data repository for UserRole rows. It finds roles per user, checks whether an ADMIN or
 * SYSTEM_ADMIN role exists overall or in an account, counts USER roles per account, and deletes
 * roles for a user, for one role, or for a batch of users.
 */
package com.calvitra.domain;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface UserRoleStore extends CrudRepository<UserRole, Long> {

    List<UserRole> findByUserId(Long userId);

    List<UserRole> findByUserIdAndRole(Long userId, UserRole.Role role);

    @Query("select ur.role from UserRole ur where ur.user.id = :userId")
    List<UserRole.Role> findOldRolesForUser(@Param("userId") Long userId);

    /**
     * count > 0 turns the row count into a Boolean, and the role is matched by the literal name
     * ADMIN.
     */
    @Query("select count(ur.id) > 0 from UserRole ur where ur.role = 'ADMIN'")
    Boolean hasAnyAccountAdminUser();

    @Query("select count(ur.id) > 0 from UserRole ur where ur.user.account.id = :accountID and ur.role = 'ADMIN'")
    Boolean hasAccountAdminUser(@Param("accountID") Long accountId);

    @Query("select count(ur.id) > 0 from UserRole ur where ur.user.account.id = :accountID and ur.role = 'SYSTEM_ADMIN'")
    Boolean hasAccountSysAdminUser(@Param("accountID") Long accountId);

    /**
     * Counts USER role rows, not distinct users, and returns 0 for an account with none.
     */
    @Query("select count(ur.id) from UserRole ur where ur.user.account.id = :accountID and ur.role = 'USER'")
    int activeUsersInAccount(@Param("accountID") Long accountId);

    /**
     * A bulk JPQL delete: it skips entity lifecycle handling and does not update UserRole
     * instances already loaded in the persistence context.
     */
    @Transactional
    @Modifying
    @Query("delete from UserRole where role = :userRole AND user.id = :userId")
    void deleteRoleByUserIdAndRoleName(@Param("userRole") UserRole.Role userRole, @Param("userId") Long userId);

    /**
     * A derived delete that loads the matching roles, removes each one, and returns the removed
     * entities.
     */
    List<UserRole> deleteByUserId(Long userId);

    /**
     * Native SQL on the users_roles table, so it runs against table and column names rather than
     * the entity mapping.
     */
    @Transactional
    @Modifying
    @Query(value = "delete from users_roles ur where ur.user_id in ?1", nativeQuery = true)
    void deleteByListUsers(List<Long> listOfUserIds);

}
