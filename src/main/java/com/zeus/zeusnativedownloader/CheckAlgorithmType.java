/*
 * Integer codes selecting which checksum, if any, verifies a downloaded file.
 */
package com.zeus.zeusnativedownloader;

interface CheckAlgorithmType
{
    int None = 0;
    int Md5 = 1;
    int Crc32 = 2;
}
