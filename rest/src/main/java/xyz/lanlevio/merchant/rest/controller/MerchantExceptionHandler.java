package xyz.lanlevio.merchant.rest.controller;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.ResponseStatusException;

import xyz.lanlevio.merchant.api.dto.MerchantAccessCheckErrorResponse;
import xyz.lanlevio.merchant.api.port.SignedEventValidationPort.SignedEventValidationException;

/**
 * Turns the errors that the merchant routes raise on bad input into a code and a message: a refused
 * signed event or a bad request is 400, a taken name or a missing onboarding step is 409, and a
 * ResponseStatusException keeps its status and reason.
 */
@RestControllerAdvice
public class MerchantExceptionHandler {

    @ExceptionHandler(SignedEventValidationException.class)
    ResponseEntity<MerchantAccessCheckErrorResponse> invalidSignedEvent(SignedEventValidationException e) {
        return error(HttpStatus.BAD_REQUEST, e.getCode(), e.getMessage());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    ResponseEntity<MerchantAccessCheckErrorResponse> badRequest(IllegalArgumentException e) {
        return error(HttpStatus.BAD_REQUEST, "BAD_REQUEST", e.getMessage());
    }

    @ExceptionHandler(IllegalStateException.class)
    ResponseEntity<MerchantAccessCheckErrorResponse> conflict(IllegalStateException e) {
        return error(HttpStatus.CONFLICT, "CONFLICT", e.getMessage());
    }

    @ExceptionHandler(ResponseStatusException.class)
    ResponseEntity<MerchantAccessCheckErrorResponse> withStatus(ResponseStatusException e) {
        HttpStatus status = HttpStatus.valueOf(e.getStatusCode().value());
        return error(status, status.name(), e.getReason());
    }

    private static ResponseEntity<MerchantAccessCheckErrorResponse> error(HttpStatus status, String code, String message) {
        return ResponseEntity.status(status).body(new MerchantAccessCheckErrorResponse(code, message));
    }
}
