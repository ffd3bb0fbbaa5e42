/*
 * Resolves the decode size per dimension: a positive size on the request wins, otherwise the
 * target's current size is used.
 */
package com.taltevel.common.imagecache;

import com.taltevel.common.imagecache.target.SizeSource;

public class ImageSizeUtils {

    public static int resolveWidth(SizeSource target,ImageRequest imageRequest){
        return imageRequest.width>0?imageRequest.width:target.getWidth();
    }

    public static int resolveHeight(SizeSource target,ImageRequest imageRequest){
        return imageRequest.height>0?imageRequest.height:target.getHeight();
    }
}
