/*
 * Maps a product name to its Product constant, ignoring case. A null or unmatched name falls back
 * to MOTO360, which is also the value CURRENT_PRODUCT is set to at class load.
 */
package com.motorola.transport;

public class CommonConstants {
  public static CommonConstants.Product CURRENT_PRODUCT;

  static  {
    CURRENT_PRODUCT = CommonConstants.Product.MOTO360;
  }

  public static CommonConstants.Product getProductFromProductName(String productName) {
    if (productName != null) {
      CommonConstants.Product[] products = CommonConstants.Product.values();
      int length = products.length;

      for(int i = 0; i < length; ++i) {
        CommonConstants.Product product = products[i];
        // Case-insensitive match, so "CARP_SW" and "carp_sw" both return CARP_SW; the first match
        // in declaration order wins.
        if (product.getProductName().equalsIgnoreCase(productName)) {
          return product;
        }
      }
    }

    return CommonConstants.Product.MOTO360;
  }

  public static enum Product {
    MOTO360("moto360"),
    SMELT("smelt"),
    CARP("carp"),
    EEL("eel"),
    BOWFIN("bowfin"),
    SMELT_SW("smelt_sw"),
    CARP_SW("carp_sw"),
    EEL_SW("eel_sw"),
    BOWFIN_SW("bowfin_sw");

    private String name;

    private Product(String name) {
      this.name = name;
    }

    public String getProductName() {
      return this.name;
    }
  }
}
