// Stand-in for the Amazon Publisher Services SDK's bid error, which can't be had here.
package com.amazon.device.ads;

public class AdError
{
}
