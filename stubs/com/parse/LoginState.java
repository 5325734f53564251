// Stand-in for the modified Parse SDK's login state (Parse.getLoginState()).
package com.parse;

public enum LoginState { UserLoggedIn, UserLoggedOut }
