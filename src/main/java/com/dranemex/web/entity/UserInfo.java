/*
 * Holds one session's state in a single serializable object: the HTTP cookies as a list, the login
 * details and the person header. Each is read and set through plain accessors with no checks, so
 * any may be null until set.
 */
package com.dranemex.web.entity;

import java.io.Serializable;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class UserInfo implements Serializable
{
  private static final long serialVersionUID = 3590535238064511881L;
  private List<Cookie> cookies;
  private LoginInfo loginInfo;
  private PersonHeader personHeader;
  
  public List<Cookie> getCookies()
  {
    return this.cookies;
  }
  
  public void setCookies(List<Cookie> cookies)
  {
    this.cookies = cookies;
  }
  
  public LoginInfo getLoginInfo()
  {
    return this.loginInfo;
  }
  
  public void setLoginInfo(LoginInfo loginInfo)
  {
    this.loginInfo = loginInfo;
  }
  
  public PersonHeader getPersonHeader()
  {
    return this.personHeader;
  }
  
  public void setPersonHeader(PersonHeader personHeader)
  {
    this.personHeader = personHeader;
  }
}
