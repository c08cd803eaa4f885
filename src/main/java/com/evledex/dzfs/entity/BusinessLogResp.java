package com.evledex.dzfs.entity;

/**
 * Answer of the systemLog action. Its content is not read: any JSON object is accepted.
 */
public class BusinessLogResp {
}
