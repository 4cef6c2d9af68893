package com.dranemex.web.interfaces;

public abstract interface RegistCallBack
{
  public abstract void doOwn(String first, String second);
}
