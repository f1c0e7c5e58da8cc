/*
 * Contract for key storage and checks: key presence, reset and clear, serial, raw key bytes and
 * alias, signature and hash verification, and device information.
 */
package app.jwt.security;

import app.config.DeviceInfo;

public interface SecurityProvider {

  public boolean hasKey();

  public void reset();

  public void clear();

  public String getSerial();

  public byte[] getPrivateKey();

  public byte[] getPublicKey();

  public String getKeyAlias();

  public boolean verifySignature(String plainSignB64, String signatureB64);

  public boolean isDeviceTrusted(DeviceInfo info);

  public boolean verifyHash(byte[] buffer);

  public DeviceInfo getDeviceInfo();

  public boolean verifySignatureBytes(byte[] plainSig, byte[] signature);

}
