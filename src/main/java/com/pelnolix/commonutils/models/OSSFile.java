package com.pelnolix.commonutils.models;

/**
 * Endpoint, bucket and object name together locate one stored file; isExisted defaults to false.
 */
public class OSSFile {

    /**
     * isExisted : true
     * ossEndPoint : oss-cn-hangzhou.aliyuncs.com
     * ossBucketName : example-bucket
     * ossFileName : blob/0fb0f80161374a14ba358ad120a0edd57fa09c42
     */

    public boolean isExisted;
    public String ossEndPoint;
    public String ossBucketName;
    public String ossFileName;
}
