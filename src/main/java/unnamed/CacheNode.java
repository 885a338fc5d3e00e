/*
 * Linked-list node: one loaded resource, its path key and its reference count.
 */
package unnamed;

class CacheNode {
    int refCount;
    Object cachedResource;
    String resourcePath;
    CacheNode nextNode;
    CacheNode prevNode;
}
