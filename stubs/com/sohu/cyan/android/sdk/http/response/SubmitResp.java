// Stand-in for the Changyan comment SDK's SubmitResp: the answer to a kept comment (callers read nothing in it).
package com.sohu.cyan.android.sdk.http.response;

public class SubmitResp {
}
