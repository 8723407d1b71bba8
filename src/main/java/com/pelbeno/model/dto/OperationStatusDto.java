package com.pelbeno.model.dto;

/**
 * JSON result of an operation: a status such as "SUCCESS" or "ERROR" and a message.
 */
public class OperationStatusDto {
	private String status;
	private String message;

	public OperationStatusDto() {
	}

	public OperationStatusDto(String status, String message) {
		this.status = status;
		this.message = message;
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
