package org.prinero.camera.viewer;

public class Muxer
{
	// a recording starts at the frame being read now, not at the frames kept from before
	protected void skipKeptFrames(Buffer vbuf)
	{
		for(int i=0;i<vbuf.maxBufSlot;i++)
		{
			if(vbuf.state[i]==1) vbuf.idx=i;
			else vbuf.state[i]=0;
		}
	}
}
