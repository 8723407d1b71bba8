/*
 * Reads a named HTML email template from the /emailTemplate/ classpath folder into a string; for
 * example, the name welcome.html resolves to /emailTemplate/welcome.html.
 */
package com.pelbeno.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailTemplateHelper {

    static final Logger log = LoggerFactory.getLogger(EmailTemplateHelper.class);

    public static String readEmailTemplate(String templateName) throws IOException {

        // A missing template yields a null stream; the reader then fails inside the try, so the
        // caller still receives an IOException.
        InputStream is = EmailTemplateHelper.class.getResourceAsStream(new StringBuilder()
        .append("/emailTemplate/").append(templateName).toString());
        StringBuilder html = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = br.readLine()) != null) {
                // Each line is rejoined with '\n', so Windows line endings are normalised and any
                // non-empty result ends with a newline.
                html.append(line).append('\n');
            }
            br.close();
        } catch (Exception e) {
            log.error(new StringBuilder().append("Error retrieving email template  [")
                    .append(templateName).append("] :").append(e.getMessage()).toString());
            throw new IOException("Error retrieving email template [" + templateName + "]", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return html.toString();
    }
}
