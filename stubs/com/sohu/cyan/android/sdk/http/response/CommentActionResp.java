// Stand-in for the Changyan comment SDK's CommentActionResp: the answer to a counted ding/cai (callers read nothing).
package com.sohu.cyan.android.sdk.http.response;

public class CommentActionResp {
}
