package com.calretro.epvweb.shared;

/**
 * An element of ERHeap: ordered by IsLess, and told which heap node holds it.
 */
public interface T {
	boolean IsLess(Object c);
	boolean IsMore(Object c);
	boolean IsSame(Object c);
	void SetHeapNode(ERHeap.HEAP_NODE n);
}
