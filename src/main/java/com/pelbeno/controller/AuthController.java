/*
 * Maps the sign-in, registration, password-reset, activation and reader page routes to view names.
 * Most routes come in pairs: the bare path returns the "splash" view, and the matching "/view..."
 * path returns the named view and records an ACCESS_VIEW event through the @LogAnalytics
 * annotation. Activation is the only handler that does work of its own: it calls the user service
 * and then redirects.
 */
package com.pelbeno.controller;

import com.pelbeno.service.analytics.AnalyticsEventBuilder;
import com.pelbeno.service.analytics.EventType;
import com.pelbeno.service.analytics.LogAnalytics;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AuthController extends AbstractPelbenoMvcController {
	
    /**
     * /pelbeno is also the redirect target after a successful activation, so that case lands on
     * the splash view.
     */
    @RequestMapping("/pelbeno") 
    public String showPelbeno() { 
        return "splash"; 
    } 
    
    /**
     * The mapping is /viewmindink while the returned view is "pelbeno". The annotation value
     * repeats the mapping path, so events name the route rather than the view.
     */
    @RequestMapping("/viewmindink")
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "/viewmindink")
    public String showViewPelbeno(HttpServletRequest request) { 
        return "pelbeno"; 
    }     
    
    @RequestMapping("/index") 
    public String showIndex() { 
        return "splash"; 
    }
    
    @RequestMapping("/viewindex") 
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "/viewindex")
    public String showViewIndex(HttpServletRequest request) { 
        return "index"; 
    }     
    
    @RequestMapping("/viewprofile") 
    public String showViewProfile() {
        return "profile"; 
    } 
    
    @RequestMapping("/joinmindink") 
    public String showJoinPelbeno() { 
        return "splash"; 
    }
    
    @RequestMapping("/viewjoinmindink") 
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "/viewjoinmindink")
    public String showViewJoinPelbeno(HttpServletRequest request) { 
        return "joinPelbeno"; 
    }

    @RequestMapping("/signin") 
    public String showSignin() { 
        return "splash"; 
    }    

    @RequestMapping("/viewsignin")
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "/viewsignin")
    public String showViewSignin(HttpServletRequest request) { 
        return "signin"; 
    }

    /**
     * Activates the account for token g, then redirects to /pelbeno. With required=true, a request
     * without g never reaches this method. The token value is tagged as "token" for the analytics
     * annotation.
     */
    @RequestMapping("/useractivation")
    @LogAnalytics(eventType = EventType.ACTIVATION, value = "/useractivation")
    public void showUserActivation(@LogAnalytics("token") @RequestParam(value="g", required=true) String g,
    		HttpServletRequest request,
    		HttpServletResponse response) throws IOException {
    	// Only IOException is caught, which covers a failed redirect in the next step. Any other
    	// exception thrown by activateUser leaves the method without the fallback redirect.
    	try {
    		userService.activateUser(g);
    		
    		response.sendRedirect("/pelbeno");
    	} catch (IOException ioEx) {
    		// The failure event records the token and the exception message. The browser is then
    		// sent to /activationerror, whose bare route returns the splash view and whose /view
    		// route renders the error page.
    		analyticsService.logEvent(new AnalyticsEventBuilder().
    				withEventType(EventType.ACTIVATION).
    				withTelemetryData(getRequestTelemetry(request)).
    				withError(String.format("useractivation:token:[%s] - FAILED [%s]", g, ioEx.getMessage())).build());
            response.sendRedirect("/activationerror");
    	}
    }
    
    @RequestMapping("/activationerror")
    public String showActivationError() { 
        return "splash"; 
    }    
    
    @RequestMapping("/viewactivationerror")
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "/viewactivationerror")
    public String showViewActivationError(HttpServletRequest request) { 
        return "activateionError"; 
    }    
 
    @RequestMapping("/forgotpassword") 
    public String showForgotPassword() { 
        return "splash"; 
    }    
    
    @RequestMapping("/viewforgotpassword") 
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "/viewforgotpassword")
    public String showViewForgotPassword(HttpServletRequest request) { 
        return "forgotPassword"; 
    }    
    
    @RequestMapping("/forgotpasswordsent") 
    public String showForgotPasswordSent() { 
        return "splash"; 
    }
    
    @RequestMapping("/viewforgotpasswordsent") 
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "/viewforgotpasswordsent")
    public String showViewForgotPasswordSent(HttpServletRequest request) { 
        return "forgotPasswordSent"; 
    }
    
    @RequestMapping("/resetpassword") 
    public String showResetPassword() { 
        return "splash"; 
    }    
    
    @RequestMapping("/viewresetpassword") 
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "/viewresetpassword")
    public String showViewResetPassword(HttpServletRequest request) { 
        return "resetPassword"; 
    }    
        
    @RequestMapping("/resetpasswordsent") 
    public String showResetPasswordSent() { 
        return "splash"; 
    }
    
    @RequestMapping("/viewresetpasswordsent") 
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "/viewresetpasswordsent")
    public String showViewResetPasswordSent(HttpServletRequest request) { 
        return "resetPasswordSent"; 
    }
    
    @RequestMapping("/emailsignin")
    public String showEmailSignin() {
        return "splash"; 
    } 
    
    @RequestMapping("/viewemailsignin") 
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "/viewemailsignin")
    public String showViewEmailSignin(HttpServletRequest request) { 
        return "signinEmail"; 
    }    
    
    @RequestMapping("/register")
    public String showRegister() {  
        return "splash"; 
    }
    
    @RequestMapping("/viewregister") 
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "/viewregister")
    public String showViewRegister(HttpServletRequest request) { 
        return "register"; 
    } 
    
    /**
     * This route has no bare counterpart returning splash in this class; only the /view form is
     * mapped here.
     */
    @RequestMapping("/viewchooserole")
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "/viewchooserole")
    public String showViewChooseRole(HttpServletRequest request) { 
        return "chooseRole"; 
    }
    
    @RequestMapping("/reader/**")
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "Opening Reader")
    public String showReader(HttpServletRequest request) {
        return "splash"; 
    }
    
    /**
     * Returns the ereader view directly and logs it with a fixed label, without a splash route in
     * front of it.
     */
    @RequestMapping("ereader")
    @LogAnalytics(eventType = EventType.ACCESS_VIEW, value = "Opening EReader")
    public String showEreader(HttpServletRequest request) {  
        return "ereader"; 
    }

    /**
     * Returns the note popup view without recording an analytics event.
     */
    @RequestMapping("/notePopup")
    public String showNotePopup(HttpServletRequest request) {  
        return "notePopup"; 
    }
}
