/*
 * Holds the fields decoded from the most recent code scan in one shared instance, which parseCode
 * fills through getInstance.
 */
package myassets.abb.com.matrixcodescanner;

public class ProductCode {

    /**
     * Created on the first getInstance call and then shared by every caller for the life of the
     * process.
     */
    private static ProductCode mProductCode = null;
	/**
	 * The part of the scan after its last '-', at least 10 characters long.
	 */
	private String productSerialNumber;
	/**
	 * Four digits: "20" plus serial characters 8-9.
	 */
	private String productYearOfMfg;
	private String productCode;
	/**
	 * Filled from serial characters 4-5 by parseCode.
	 */
	private String productPlantCode;
	/**
	 * Either the five scanned characters or a country name.
	 */
	private String productLocation;
	/**
	 * parseCode always sets the fixed value "EPMV".
	 */
	private String productPPMV;
    /**
     * The first 10 characters of the scanned text.
     */
    private String productSaleOrderNumber;
    /**
     * Stays 0.0 until a scan with location stores a value; scans without location leave the
     * previous coordinates.
     */
    private double productLatitude;
    private double productLongitude;

    public static ProductCode getInstance() {
        if (mProductCode == null) {
            mProductCode = new ProductCode();
        }
        return mProductCode;
    }

    public String getProductSerialNumber() {
        return productSerialNumber;
    }

    public void setProductSerialNumber(String productSerialNumber) {
        this.productSerialNumber = productSerialNumber;
	}

    public String getProductYearOfMfg() {
        return productYearOfMfg;
    }

    public void setProductYearOfMfg(String productYearOfMfg) {
        this.productYearOfMfg = productYearOfMfg;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
}

    public String getProductPlantCode() {
        return productPlantCode;
    }

    public void setProductPlantCode(String productPlantCode) {
        this.productPlantCode = productPlantCode;
}

    public String getProductLocation() {
        return productLocation;
    }

    public void setProductLocation(String productLocation) {
        this.productLocation = productLocation;
}

    public String getProductPPMV() {
        return productPPMV;
    }

    public void setProductPPMV(String productPPMV) {
        this.productPPMV = productPPMV;
}

    public String getProductSaleOrderNumber() {
        return productSaleOrderNumber;
    }

    public void setProductSaleOrderNumber(String productSaleOrderNumber) {
        this.productSaleOrderNumber = productSaleOrderNumber;
    }

    public double getProductLatitude() {
        return productLatitude;
    }

    public void setProductLatitude(double productLatitude) {
        this.productLatitude = productLatitude;
}

    public double getProductLongitude() {
        return productLongitude;
    }

    public void setProductLongitude(double productLongitude) {
        this.productLongitude = productLongitude;
}

}
