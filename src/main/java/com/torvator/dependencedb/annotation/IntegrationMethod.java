/*
 * Which queue an Integration-annotated method works with: MT requests, MT responses or MO
 * requests.
 */
package com.torvator.dependencedb.annotation;

public enum IntegrationMethod {
    MTREQUEST_QUEUE, MTRESPONSE_QUEUE, MOREQUEST_QUEUE
}
