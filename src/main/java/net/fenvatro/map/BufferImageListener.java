/*
 * Callback interface whose one method, imageLoaded, receives a BufferImage.
 */
package net.fenvatro.map;

interface BufferImageListener
{
    public void imageLoaded(BufferImage inIma);
    
}
