package com.pelbeno.service.user;

import com.pelbeno.model.Book;
import com.pelbeno.model.PelbenoSession;
import com.pelbeno.model.User;

import java.util.List;

/**
 * Main service for managing users.
 * 
 */
public interface UserService {

    public User findUserById(Long id);

    public User updateFullName(Long userId, String firstName, String lastName);

    /**
     * Checks whether user with email id already exists
     */
    public boolean isUserEmailExist(String email);

    /**
     * Method will activate and set status of user to pending (i.e. confirmation
     * for email will be pending) Parameters passed are firstname, lastname,
     * email, password, terms and conditon and latest emails from minkink
     */
    public User createUserWithEmailIdentity(String firstname, String lastname, String email, String password,
            boolean isAccepted_tc, boolean latestBookNotification);

    /**
     * Signs in given user. If sign in is not successful exception is thrown.
     * 
     */
    public PelbenoSession signInWithEmail(String email, String password);

    /**
     * Method activate email
     */
    public boolean activateUser(String hashPassword);

    /**
     * Signs out given user session.
     */
    public boolean signOut(String sessionId);

    public boolean requestNewPassword(String email);

    public User setNewPassword(String userEmail, String password);

    public boolean setUserRole(long userId);

    public User addSubject(Long userId, Long subjectId);

    public User deleteSubject(Long userId, Long subjectId);

    public User addBook(Long userId, Long bookId);

    public User deleteBook(Long userId, Long bookId);

    public User addUniversity(Long userId, Long universityId);

    public void deleteUniversity(Long userId, Long universityId);

    public PelbenoSession getPelbenoSession(String sessionId);

    public List<Book> getPurchasedBooks(User user);

    public Boolean hasAccessToBook(Long userId, String bookId);

    public User updateBillingDetails(Long userId, String addressOne, String addressTwo, String city, String postcode,
            String country, String vatNumber);

    public User updateCardDetails(Long userId, String encryptedCardNumber, String encryptedExpiryMonth,
            String encryptedExpiryYear, String encryptedCvc, String encryptedCardHolderName);

    public User createUserWithFacebokIdentity(String email, String fbFirstName, String fbLastName, String imageUrl);

    public User createUserWithTwitterIdentity(String name, String imageUrl);

    public PelbenoSession signInWithSocialProvider(String providerId, String providerUserId, String fbUserId);

    /**
     * Applies the m-session limit for given user, de-activating old sessions if
     * needed.
     * 
     * @param userId
     */
    public void applySessionLimitForUser(Long userId);

    public void markUserOnboarded(Long userId);
}
