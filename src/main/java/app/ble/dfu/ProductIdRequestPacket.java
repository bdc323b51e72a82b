/*
 * Holds a product id read from the first two bytes of a DFU message payload.
 */
package app.ble.dfu;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

public class ProductIdRequestPacket extends DfuPacket {
  private final int productId;

  public ProductIdRequestPacket(@NonNull byte[] rawParams) {
    super(7);
    int offset = 0;
    // Needs at least two bytes or the array access throws; fromPacket checks this before building
    // the packet.
    this.productId = ByteUtils.unsignedShortLE(rawParams[offset++], rawParams[offset++]);
  }

  @Override
  @NonNull
  public String toString() {
    return "DFUCP_RequestProductIdPacket [mProductId=" + this.productId + "]";
  }

  public int getProductId() {
    return this.productId;
  }
}
