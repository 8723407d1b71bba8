/*
 * Sends mail over SMTP with Commons Email, using the host, port, SSL flag and optional login
 * injected from the smtp_* properties. Each overload builds its own message type (plain text,
 * multipart with one attachment, or HTML), applies the same connection settings, adds recipients
 * and sends at once. The five-argument sendEmail reads the sender and recipient lists from the
 * from, tolist and cclist fields, so their setters must run first. As a singleton Spring service,
 * that field state is shared by all callers. @Async methods called through the Spring proxy return
 * immediately, so the caller does not see send failures.
 */
package com.pelbeno.service.mail;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * MailService implementation that uses SMTP configuration from application properties
 * 
 */
@Service
public class LocalMailServiceImpl implements MailService {
	static final Logger log = LoggerFactory.getLogger( LocalMailServiceImpl.class );
	
	/**
	 * A blank or whitespace-only value turns SMTP login off; see the check in each send method.
	 */
	@Value("${smtp_user}")
	private String smtpUser;
	
	@Value("${smtp_pass}")
	private String smtpPass;
	
	@Value("${smtp_host}")
	private String smtpHost;
	
	@Value("${smtp_port}")
	private Integer smtpPort;
	
	/**
	 * setSSL unboxes this on every send, so the property must resolve to true or false.
	 */
	@Value("${smtp_use_ssl}")
	private Boolean useSsl;
	
	private String subject;
	
	/**
	 * Sender address used only by the five-argument sendEmail; it must be set before that call.
	 */
	private String from;
	
	private String templateFile;
	
	/**
	 * Semicolon-separated addresses that the five-argument sendEmail splits; for example "one;two"
	 * becomes two To recipients. It must be non-null before that call.
	 */
	private String tolist;
	
	/**
	 * Uses the same format as tolist but for Cc. An empty string yields one blank entry, which the
	 * attachment overload skips.
	 */
	private String cclist;
	
	/**
	 * @return the smtpUser
	 */
	public String getSmtpUser() {
		return smtpUser;
	}

	/**
	 * @param smtpUser the smtpUser to set
	 */
	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	/**
	 * @return the smtpPass
	 */
	public String getSmtpPass() {
		return smtpPass;
	}

	/**
	 * @param smtpPass the smtpPass to set
	 */
	public void setSmtpPass(String smtpPass) {
		this.smtpPass = smtpPass;
	}

	/**
	 * @return the smtpHost
	 */
	public String getSmtpHost() {
		return smtpHost;
	}

	/**
	 * @param smtpHost the smtpHost to set
	 */
	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	/* (non-Javadoc)
	 * @see com.pelbeno.service.mail.MailService#getSubject()
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the from
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * @param from the from to set
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * @return the templateFile
	 */
	public String getTemplateFile() {
		return templateFile;
	}

	/**
	 * @param templateFile the templateFile to set
	 */
	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	/**
	 * @return the tolist
	 */
	public String getTolist() {
		return tolist;
	}

	/**
	 * @param tolist the tolist to set
	 */
	public void setTolist(String tolist) {
		this.tolist = tolist;
	}

	/**
	 * @return the cclist
	 */
	public String getCclist() {
		return cclist;
	}

	/**
	 * @param cclist the cclist to set
	 */
	public void setCclist(String cclist) {
		this.cclist = cclist;
	}

	/* (non-Javadoc)
	 * @see com.pelbeno.service.mail.MailService#sendEmail(java.lang.String, java.lang.String, java.lang.String, java.util.List, java.util.List, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Async
	public void sendEmail(String subject, String from, String message,
			List<String> tolist, List<String> cclist, String attachPath,
			String attachName, String attachDesc) throws EmailException {

		EmailAttachment attachment = new EmailAttachment();
		attachment.setPath(attachPath);
		// ATTACHMENT disposition asks mail clients to show the file as a separate attachment
		// rather than inline.
		attachment.setDisposition(EmailAttachment.ATTACHMENT);
		attachment.setDescription(attachDesc);
		attachment.setName(attachName);
		
		MultiPartEmail email = new MultiPartEmail();
		email.setHostName(smtpHost);
		email.setSSL(useSsl);
		email.setSmtpPort(smtpPort);
		
		// Login is optional: a null or blank user such as "  " sends without authentication, and
		// smtpPass is then ignored.
		if(smtpUser != null && smtpUser.trim().length() > 0){
			email.setAuthenticator(new DefaultAuthenticator(smtpUser, smtpPass));
		}
		
		// Every entry is added as given; the list itself must be non-null because the loop
		// dereferences it.
		for(String to: tolist){
			email.addTo(to);
		}
		
		if(cclist != null && cclist.size() > 0){
			for(String to: cclist){
				// Null or blank cc entries are skipped. This matters for the five-argument
				// overload, where an empty cclist field splits into [""], a single blank entry.
				if(to != null && to.trim().length() > 0){
					email.addCc(to);
				}
			}
		}
		
		email.setFrom(from);
		email.setSubject(subject);
		email.setMsg(message);
		
		email.attach(attachment);
		// Connects and delivers within this call; an EmailException from a bad address or an
		// unreachable host propagates out of the method.
		email.send();

	}
	
	/* (non-Javadoc)
	 * @see com.pelbeno.service.mail.MailService#sendEmail(java.lang.String, java.lang.String, java.lang.String, java.util.List, java.util.List)
	 */
	@Async
	public void sendEmail(String subject, String from, String message,
			List<String> tolist, List<String> cclist) throws EmailException {
		
		Email email = new SimpleEmail();
		email.setHostName(smtpHost);
		email.setSSL(useSsl);
		email.setSmtpPort(smtpPort);
		
		if(smtpUser != null && smtpUser.trim().length() > 0){
			email.setAuthenticator(new DefaultAuthenticator(smtpUser, smtpPass));
		}
		
		for(String to: tolist){
			email.addTo(to);
		}
		
		if(cclist != null && cclist.size() > 0){
			for(String to: cclist){
				// Unlike the attachment overload, cc entries are not screened for null or blank
				// values.
				email.addCc(to);
			}
		}
		
		email.setFrom(from);
		email.setSubject(subject);
		email.setMsg(message);
		
		email.send();
	}

	
	/* (non-Javadoc)
	 * @see com.pelbeno.service.mail.MailService#sendHtmlEmail(java.lang.String, java.lang.String, java.lang.String, java.util.List, java.util.List, java.util.List)
	 */
	@Async
	public void sendHtmlEmail(String subject, String from, String message,
			List<String> toList, List<String> ccList, List<String> bccList) throws EmailException {
		
		// setHtmlMsg below supplies only the HTML body; no separate plain-text alternative is set.
		HtmlEmail email = new HtmlEmail();
		email.setHostName(smtpHost);
		email.setSSL(useSsl);
		email.setSmtpPort(smtpPort);
		
		if(smtpUser != null && smtpUser.trim().length() > 0){
			email.setAuthenticator(new DefaultAuthenticator(smtpUser, smtpPass));
		}
		
		for(String to: toList){
			email.addTo(to);
		}
		
		if(ccList != null && ccList.size() > 0){
			for(String to: ccList){
				email.addCc(to);
			}
		}
		
		// Only this overload supports Bcc recipients.
		if(bccList != null && bccList.size() > 0){
			for(String to: bccList){
				email.addBcc(to);
			}
		}
		
		email.setFrom(from);
		email.setSubject(subject);
		email.setHtmlMsg(message);
		
		email.send();
	}
	
	/* (non-Javadoc)
	 * @see com.pelbeno.service.mail.MailService#sendEmail(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Async
	public void sendEmail(String subject, String message, String attachPath,
			String attachName, String attachDesc) throws EmailException {
		
		// Splits the configured fields on ";", so "one;two" gives [one, two]. String.split drops
		// trailing empty pieces, so "one;" gives [one]. tolist, cclist and from must already be
		// set. This is a direct call on this, not through the Spring proxy, so it runs on whatever
		// thread this method runs on.
		sendEmail(subject, from, message, Arrays.asList(tolist.split(";")), Arrays.asList(cclist.split(";")), attachPath, attachName, attachDesc);
	}

}
