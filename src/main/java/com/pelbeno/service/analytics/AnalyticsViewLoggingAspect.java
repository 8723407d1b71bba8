/*
 * Records an analytics event before each call to a method annotated with LogAnalytics. The advice
 * reads the method's event type and tag and turns each annotated argument into a JSON key/value
 * pair. It takes request telemetry from the first HttpServletRequest parameter if there is one,
 * and hands the finished event to CustomAnalyticsService. Any failure is logged and swallowed, so
 * analytics problems do not stop the advised method from running.
 */
package com.pelbeno.service.analytics;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.pelbeno.util.CommonUtilities;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.QueryParam;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@Aspect
public class AnalyticsViewLoggingAspect{

	  private static final Logger log = LoggerFactory.getLogger(AnalyticsViewLoggingAspect.class);
	  
	  @Autowired
	  private CustomAnalyticsService analyticsService;

	  /*
	   * Logs the arguments passed into a @LogAnalytics method as an analytics event
	   * 
	   * -- supports arguments annotated with @LogAnalytics, @QueryParam, @FormParam, @PathVariable and @RequestParam
	   */
	  @Before("execution(* *(..)) && @annotation(com.pelbeno.service.analytics.LogAnalytics)")
	  public void before( JoinPoint joinPoint ) {
		  // Everything sits inside one try so that a reflection, telemetry or service failure
		  // cannot propagate out of the before advice, which would stop the advised call.
		  try{
		    final MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		    final Method method = signature.getMethod();
	
		    LogAnalytics methodAnnotation = method.getAnnotation(LogAnalytics.class);
		    EventType evtType = methodAnnotation.eventType();		    
		    // A blank annotation value falls back to the Java method name. For example,
		    // @LogAnalytics on viewBook gives the tag viewBook, while @LogAnalytics("bookview")
		    // gives bookview.
		    final String methodName = 
		    		(methodAnnotation.value() == null || methodAnnotation.value().trim().isEmpty()) 
		    			?
		    		method.getName()
		    			:
		    		methodAnnotation.value();
	    		    		
		    final Object[] arguments = joinPoint.getArgs();
		    
		    // getParameterAnnotations returns one array per parameter, even for parameters with no
		    // annotations, so argIndex stays in step with arguments.
		    final Annotation[][] parameterAnnotations = method.getParameterAnnotations();
	
		    int argIndex = 0;
		    
	        StringBuffer details = new StringBuffer(formatDetailEntry("tag", methodName));
		    
		    for ( final Annotation[] anArr : parameterAnnotations ) {
		      final Object argument = arguments[argIndex++];
		      
		      for( Annotation an : anArr ){		    	  
		       // Only these five annotation types add an entry, and a parameter carrying two of
		       // them adds two entries. For example, @PathVariable("isbn") with argument 978
		       // appends ,"isbn":"978".
		       if (an instanceof LogAnalytics) {
			        details.append(",");
			        details.append(formatDetailEntry(
			    		((LogAnalytics)an).value(), 
			    		argument
			    		));
		        } else if (an instanceof QueryParam) {
			        details.append(",");
			        details.append(formatDetailEntry(
			        	((QueryParam)an).value(),
			        	argument
			        	));
		        } else if (an instanceof FormParam) {
			        details.append(",");
			        details.append(formatDetailEntry(
			    		((FormParam)an).value(),
			    		argument
			    		));
		        } else if (an instanceof PathVariable){
			        details.append(",");
			        details.append(formatDetailEntry(
				    	((PathVariable)an).value(),
				    	argument
				    	));		        	
		        } else if (an instanceof RequestParam){
			        details.append(",");
			        details.append(formatDetailEntry(
				    	((RequestParam)an).value(),
				    	argument
				    	));		        	
		        }
		      }
		    }
		    
		    String detailsStr = null;
		    // details already holds the tag entry, so this wraps it into a JSON object such as
		    // {"tag":"viewBook","isbn":"978"}.
		    if( details.length() > 0 )
		    	detailsStr = new StringBuilder("{")
		    		.append(details.toString())
		    		.append("}")
		    		.toString();
		    
		    argIndex = 0;
		    RequestTelemetryDto telemetryDto = null;
		    // A parameter matches only when its declared type is exactly HttpServletRequest.
		    // Without one, telemetryDto stays null and the event gets no user, session, URL or
		    // client fields.
		    for( Class<?> clazz : method.getParameterTypes() ){
		    	if( clazz == HttpServletRequest.class ){		    		
		    		telemetryDto = CommonUtilities.getRequestTelemetry((HttpServletRequest)arguments[argIndex]);
		    		break;
		    	}
		    	argIndex++;
		    }
		    
		    analyticsService
		    	.logEvent(
		    		new AnalyticsEventBuilder()
		    			.withEventType(evtType)
		    			.withTelemetryData(telemetryDto)
		    			.withDetails(detailsStr)
		    			.build()
		    );
		  }catch( Throwable t ){
			  log.error(new StringBuilder("Error logging Analytics Data from aspect: ")
			  	.append(t.getMessage()).toString(),
			  	t);
		  }
	  }
	  
	  /**
	   * Both key and value come out as quoted strings, so numbers appear quoted; for example, key
	   * "page" with value 3 gives "page":"3".
	   */
	  private String formatDetailEntry( final String key, final Object value ){
		  // A null value becomes an empty string. Key and value are escaped as JSON strings.
		  JsonStringEncoder encoder = JsonStringEncoder.getInstance();
		  return String.format("\"%s\":\"%s\"", new String(encoder.quoteAsString(key)),
				  new String(encoder.quoteAsString(value == null ? "" : value.toString())) );
	  }

}
