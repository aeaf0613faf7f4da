package net.fenvatro.map;

/**
 * Plain holder for one tile's pixel offset and size, with no behaviour.
 */
class BufferImage$1tileToLoad {
    
    int offx;
    
    int offy;
    
    int size;
}
