/*
 * Exposes billing endpoints backed by CreditCardService and the Chargebee SDK types. These cover
 * the hosted checkout page, checkout verification, the self-service portal link and an incoming
 * payment webhook. The controller is registered only when the "on-premise" profile is not active.
 * The checkout endpoints turn any exception into a logged error and a fallback object flagged as
 * failed, so callers always get a body. The webhook acts on only two event types and maps outcomes
 * onto HTTP status codes.
 */
package com.calvitra.web;

import com.chargebee.models.Event;
import com.chargebee.models.Invoice;
import com.chargebee.models.PortalSession;
import com.chargebee.models.enums.EventType;
import com.calvitra.domain.chargebee.CheckoutResult;
import com.calvitra.domain.chargebee.HostedCheckoutPage;
import com.calvitra.exceptions.ChargebeeRecordsDontMatchWriter;
import com.calvitra.exceptions.UserDoesNotExistException;
import com.calvitra.service.CreditCardService;
import com.calvitra.utils.HttpUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Profile("!on-premise")
@Controller
public class PaymentsController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PaymentsController.class);

	@Autowired
	private CreditCardService creditCardService;

	@GetMapping("/upgrade")
	@ResponseBody
	public HostedCheckoutPage processUpgradeCharge() {
		// Any exception is logged with its message only and execution falls through to a page with
		// pageOk false.
		try {
			return creditCardService.getCheckoutPageUrl();
		} catch (Exception ex) {
			LOGGER.error("Error when requesting Checkout Page. {}", ex.getMessage());
		}

		return HostedCheckoutPage.builder()
				.pageOk(false)
				.build();
	}

	@GetMapping("/verifyCheckout")
	@ResponseBody
	public CheckoutResult verifyCheckoutSuccess(@RequestParam String hostedPageId) {
		// On failure the caller gets success false with the fixed message "Error" instead of an
		// error status.
		try {
			return creditCardService.verifyCheckoutSuccess(hostedPageId);
		} catch (Exception ex) {
			LOGGER.error("Error when checking payment checkout. {}", ex.getMessage());
		}

		return CheckoutResult.builder()
				.success(false)
				.message("Error")
				.build();
	}

	@GetMapping("/paymentSSO")
	@ResponseBody
	public String generateSSOUrl(HttpServletRequest request) {
		// Starts empty so that a null portal session yields an empty string rather than null in
		// the response body.
		String accessUrl = "";
		// The portal session is given an absolute URL to /setting, built from the incoming
		// request's host and scheme.
		URL url = HttpUtils.buildUrl(request, "/setting");
		PortalSession portalSession = creditCardService.generatePortalSessionSSO(url);
		if (portalSession != null) {
			accessUrl = portalSession.accessUrl();
		}
		return accessUrl;
	}

	@PostMapping(value = "/paymentWebhook")
	public ResponseEntity<HttpStatus> paymentWebhook(@RequestBody String webhookJson) {
		try {
			// Parses the raw JSON body into an SDK Event; malformed input throws and lands in the
			// 400 branch below.
			Event evt = new Event(webhookJson);
			EventType eventType = evt.eventType();
			LOGGER.debug("Incoming webhook of type {} ->\n{}", eventType, webhookJson);

			// A failed payment expires the user only once its invoice's dunning status is
			// EXHAUSTED; earlier failures are just logged. If the dunning status were null, the
			// equals call would throw and the request would end as 400.
			if (eventType.equals(EventType.PAYMENT_FAILED)) {
				LOGGER.info("Payment failed. Dunning Status is {}", evt.content().invoice().dunningStatus());
				if (evt.content().invoice().dunningStatus().equals(Invoice.DunningStatus.EXHAUSTED)) {
					LOGGER.info("Dunning exhausted. Expiring the user.");
					creditCardService.expireUser(evt);
				}
			} else if (eventType.equals(EventType.SUBSCRIPTION_CANCELLED)) {
				creditCardService.processCancellation(evt);
			}

		} catch (ChargebeeRecordsDontMatchWriter | UserDoesNotExistException e) {
			// A mismatch between records or an unknown user still answers 200, so the sender
			// treats the event as delivered.
			return new ResponseEntity<>(HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error("Incoming webhook FAILED to execute processing: {}. Content: {}", ex, webhookJson);
			// Any other failure is logged with the full payload and answered with 400.
			return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
		}

		// Event types other than the two handled above are acknowledged with 200 and no action.
		return new ResponseEntity<>(HttpStatus.OK);
	}
}
