/*
 * Maps a shareable entity to per-platform share parameters and reports its link and whether to
 * shorten it.
 */
package com.evrovan.qudu.share.converter;

import com.evrovan.qudu.share.IShareable;
import com.evrovan.qudu.share.core.ShareParams;

public interface IShareEntityConverter<T extends IShareable> {
	ShareParams convert(String platform, T entity);
	
	String getUrl(T entity);
	
	boolean needTinyUrl(T entity);
}
