/*
 * Callback interface that receives one key and value pair through doOwn.
 */
package com.dranemex.web.interfaces;

public interface RegistCallBack
{
  public void doOwn(String key, String value);
}
