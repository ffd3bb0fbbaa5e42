/*
 * Implemented by shareable content, which supplies the converter that turns it into share
 * parameters.
 */
package com.evrovan.qudu.share;

import com.evrovan.qudu.share.converter.IShareEntityConverter;

public interface IShareable<T> {

    IShareEntityConverter createShareParamConverter();
}
