package net.fenvatro.map;

/**
 * Callback notified with the BufferImage once one image has loaded.
 */
interface bufferImageLoaded
{
    public void oneImageLoaded(BufferImage inIma);
    
}
