/*
 * Mutable holder of a subscription purchase's fields, all kept as text and public.
 */
package unnamed;

/**
 * A subscription purchase as the server keeps it, used to restore and acknowledge it.
 */
public class PurchaseRecord {

	/**
	 * Each field is null until set. orderId and paymentState have setters only, so they are read
	 * through their public fields. autoRenewing is text, not a boolean. originalJson and signature
	 * are stored together as given.
	 */
	public String purchaserToken, orderId, autoRenewing, paymentState, productId, originalJson, signature;

	public String getPurchaserToken() { return purchaserToken; }
	public void setPurchaserToken(String purchaserToken) { this.purchaserToken = purchaserToken; }
	public void setOrderId(String orderId) { this.orderId = orderId; }
	public String getAutoRenewing() { return autoRenewing; }
	public void setAutoRenewing(String autoRenewing) { this.autoRenewing = autoRenewing; }
	public void setPaymentState(String paymentState) { this.paymentState = paymentState; }
	public String getProductId() { return productId; }
	public void setProductId(String productId) { this.productId = productId; }
	public String getOriginalJson() { return originalJson; }
	public void setOriginalJson(String originalJson) { this.originalJson = originalJson; }
	public String getSignature() { return signature; }
	public void setSignature(String signature) { this.signature = signature; }
}
