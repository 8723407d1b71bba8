package com.pelbeno.util;

import com.pelbeno.security.SecurityConstants;
import com.pelbeno.service.analytics.RequestTelemetryDto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utilities that get used across the different service layers &
 * controller classes.
 * 
 */
public class CommonUtilities {

    static final Logger log = LoggerFactory.getLogger(CommonUtilities.class);

    public static final String EMAIL_ADDRESS_REGEX = "^([a-zA-Z0-9_.+-]+)@([a-zA-Z0-9-]+)(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]+){1}$";
    private static final Pattern emailPattern = Pattern.compile(EMAIL_ADDRESS_REGEX);

    public static final String INVALID_CHAR_REGEX = ".*[><)(\"].*";
    private static final Pattern invalidCharPattern = Pattern.compile(INVALID_CHAR_REGEX, Pattern.DOTALL);

    /**
     * Validates an email address, handling falsely-constructed addresses like:
     * <ul>
     * <li>leading "." before local part of email</li>
     * <li>trailing "." after local part of email.</li>
     * <li>leading "-" before local part of email.</li>
     * <li>trailing "-" after local part of email</li>
     * </ul>
     * 
     * @param email
     * @return true when valid
     */
    public static final boolean isValidEmail(String email) {

        if (email == null) {
            return false;
        }

        email = email.trim();

        if (email.length() > 254) {
            return false;
        }

        Matcher matcher = emailPattern.matcher(email);
        if (!matcher.matches()) {
            return false;
        }

        // Plus groups (subgroups):
        //############### VALIDATE EMAIL'S LOCAL PART #####################
        // 1st group:
        // [a-zA-Z0-9_.+-]+ -> allowed characters for local-part
        // [_.+-] -> block leading and trailing special char
        if ((matcher.groupCount() != 4)) {
            return false;
        }

        // Looking for special characters not followed with regular characters at the beginning
        String localAddress = matcher.group(1);
        if (localAddress.matches("^[_.+-].*")) {
            return false;
        }

        //Looking for special characters not followed with regular characters at the end
        if (localAddress.matches("^.*[_.+-]$")) {
            return false;
        }

        // Plus groups (subgroups):
        //############### VALIDATE EMAIL'S DOMAIN NAME #####################
        // 2nd group:
        // [a-zA-Z0-9-]+ -> allowed characters for domain name
        // [_.+-] -> block leading and trailing special char
        String domainName = matcher.group(2);
        if (domainName.matches("^[_.+-].*")) {
            return false;
        }

        //Looking for special characters not followed with regular characters at the end
        if (domainName.matches("^.*[_.+-]$")) {
            return false;
        }

        // Everything went fine
        return true;
    }

    /**
     * Utility method for generating a hex-encoded SHA-256 hash.
     *
     * @param password
     * @return
     */
    public static final String hashPassword(String password) {
        String generatedPassword = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

            byte[] bytes = messageDigest.digest(password.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }

            generatedPassword = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            log.error("No SHA-256 Algorithm implementation found.");
            return null;
        }
        return generatedPassword;
    }

    /**
     * This method checks all the parameters of HttpServletRequest against our
     * Special Characters pattern. Throws security exception if any of them
     * match.
     *
     * @param request
     */
    public static final void checkRequestParametersForSpecialCharacters(HttpServletRequest request) {
        if (request == null) {
            return;
        }

        Map<String, String[]> requestParameters = request.getParameterMap();

        if ((requestParameters == null) || requestParameters.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String[]> entry : requestParameters.entrySet()) {
            for (String s : entry.getValue()) {
                if (invalidCharPattern.matcher(s).matches()) {
                    throw new SecurityException("Illegal characters in request parameters");
                }
            }
        }
    }

    public static final RequestTelemetryDto getRequestTelemetry(HttpServletRequest request) {
        if (request == null) {
            return null;
        }

        RequestTelemetryDto telemetryDto = new RequestTelemetryDto();

        telemetryDto.setUserId(getCurrentUserId(request));
        telemetryDto.setPelbenoSessionId(getCurrentSessionId(request));
        telemetryDto.setRequestUri(request.getRequestURI());

        telemetryDto.setIpAddress(request.getRemoteAddr());
        telemetryDto.setUserAgent(request.getHeader("User-Agent"));

        return telemetryDto;
    }

    public static final String getCurrentSessionId(HttpServletRequest request) {
        if (request == null) {
            return null;
        }

        return (String) request.getAttribute(SecurityConstants.HTTP_REQUEST_MISESSIONID);
    }

    public static final Long getCurrentUserId(HttpServletRequest request) {
        if (request == null) {
            return null;
        }

        return (Long) request.getAttribute(SecurityConstants.HTTP_REQUEST_USERID);
    }
}
