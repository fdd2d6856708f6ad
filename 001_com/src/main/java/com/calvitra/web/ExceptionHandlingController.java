/*
 * Declares an empty controller with no handler methods or exception handlers.
 */
package com.calvitra.web;

import org.springframework.stereotype.Controller;

@Controller
public class ExceptionHandlingController {
}
