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
     * for email will be pending) Parameters passed are email, password,
     * first name, last name, and whether the user is a student or staff
     */
    public User createUserWithEmailIdentity(String email, String clearPassword, String firstName, String lastName,
            boolean isStudent, boolean isStaff);

    /**
     * Signs in given user. If sign in is not successful exception is thrown.
     * 
     */
    public PelbenoSession signInWithEmail(String email, String password);

    /**
     * Method activate email
     */
    public boolean activateUser(String generatedid);

    /**
     * Signs out given user session.
     */
    public boolean signOut(String sessionId);

    public boolean requestNewPassword(String email);

    public User setNewPassword(String generatedid, String clearPassword);

    public boolean setUserRole(long typeId);

    public User addSubject(Long userId, Long subjectId);

    public User deleteSubject(Long userId, Long subjectId);

    public User addBook(Long userId, Long bookId);

    public User deleteBook(Long userId, Long bookId);

    public User addUniversity(Long userId, Long universityId);

    public void deleteUniversity(Long userId, Long universityId);

    public PelbenoSession getPelbenoSession(String sessionId);

    public List<Book> getPurchasedBooks(User user);

    public Boolean hasAccessToBook(Long userId, String isbn);

    public User updateBillingDetails(Long userId, String firstName, String lastName, String address, String suburb,
            String state, String postcode);

    public User updateCardDetails(Long userId, String paymentToken, String cardNumber,
            String cardName, String cardExpiryMonth, String cardExpiryYear);

    public User createUserWithFacebookIdentity(String email, String firstName, String lastName, String avatarUrl);

    public User createUserWithTwitterIdentity(String name, String imageUrl);

    public PelbenoSession signInWithSocialProvider(String providerId, String providerUserId, String pelbenoUserId);

    /**
     * Applies the m-session limit for given user, de-activating old sessions if
     * needed.
     * 
     * @param userId
     */
    public void applySessionLimitForUser(Long userId);

    public void markUserOnboarded(Long userId);
}
