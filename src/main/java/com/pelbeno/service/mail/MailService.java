/*
 * Contract for sending mail: overloads for plain text, text with one attachment, and HTML with
 * Bcc, plus one that takes the sender and recipients from the implementation's own configuration.
 * Every send method may throw EmailException.
 */
package com.pelbeno.service.mail;

import java.util.List;

import org.apache.commons.mail.EmailException;

public interface MailService {
	String getSubject();
	
	void sendEmail(String subject, String from, String message,
			List<String> tolist, List<String> cclist, String attachPath, String attachName, String attachDesc) throws EmailException;
	
	void sendEmail(String subject, String from, String message,
			List<String> tolist, List<String> cclist) throws EmailException;
	
	void sendEmail(String subject,String message, String attachPath, String attachName, String attachDesc) throws EmailException;
	
	void sendHtmlEmail(String subject, String from, String message,
			List<String> toList, List<String> ccList, List<String> bccList) throws EmailException;

}
