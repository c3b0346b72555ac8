/*
 * Fixed-size receive, processing and packaging buffers with three cursor indices, all starting at
 * zero.
 */
package com.zenrevio.stj79;

class dataStruct{
    byte[] packageMsgByte = new byte[1024];
    byte[] recMsgBufferByte = new byte[10000];
    byte[] proMsgBufferByte = new byte[1024];
    int[] proMsgBufferInt = new int[1024];

    int recIndex = 0;//接收缓存位置
    int readIndex = 0;//解包的位置
    int writeIndex = 0;
}
