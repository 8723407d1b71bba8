/*
 * Maps the root path to the splash view and any favicon.ico request to a single icon file.
 */
package com.pelbeno.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class UtilityController extends AbstractPelbenoMvcController {
    @RequestMapping("/")
    public String splashPage() {
        return "splash";
    }
    
    @RequestMapping("/**/favicon.ico")
    public String favIconForward() {
    	// This is a server-side forward, so the browser's URL stays unchanged.
    	return "forward:/img/favicon/pelbeno.ico";
    }
}
