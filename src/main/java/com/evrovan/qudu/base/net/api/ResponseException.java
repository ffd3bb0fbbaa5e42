package com.evrovan.qudu.base.net.api;

/**
 * 服务端响应异常。
 */
class ResponseException extends RuntimeException {
}
