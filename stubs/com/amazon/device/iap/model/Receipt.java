// Stand-in for Amazon In-App Purchasing's Receipt: one purchase of a SKU.
package com.amazon.device.iap.model;

import java.util.Date;

/**
 * There is no cancel date or isCanceled() here, so no receipt ever reads as canceled, unlike
 * Amazon's class.
 */
public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }
}
