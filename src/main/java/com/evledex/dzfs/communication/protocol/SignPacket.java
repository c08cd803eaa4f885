package com.evledex.dzfs.communication.protocol;

/**
 * <p>描述：签名包</p>
 * 和照片包一样发出（1001，文件类型 1），只用来在发送结果里认出签名
 */
public class SignPacket extends PhotoPacket {
}
