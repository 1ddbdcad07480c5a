/*
 * Keeps the resultStatus and result values of a payment result string; memo and any other key are
 * dropped.
 */
package com.drabelix.reader.internal.pay;

/**
 * 支付宝支付结果: the string PayTask.pay gives back, "resultStatus={..};memo={..};result={..}",
 * read into the status and the result.
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		// For "resultStatus={x};memo={}" the first part has "={" at index 12, so key is
		// "resultStatus" and value runs from index 14 up to the final "}", giving "x".
		for (String part : rawResult.split(";")) {
			int open = part.indexOf("={");
			if (open < 0 || !part.endsWith("}")) {
				continue;
			}
			String key = part.substring(0, open).trim();
			String value = part.substring(open + 2, part.length() - 1);
			if ("resultStatus".equals(key)) {
				resultStatus = value;
			} else if ("result".equals(key)) {
				result = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
