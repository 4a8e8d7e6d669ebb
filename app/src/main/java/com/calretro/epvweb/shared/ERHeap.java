/*
 * Keeps elements as a binary min-heap ordered by IsLess, built from linked nodes instead of an
 * array. Nodes are also chained by next/prev in level order, ending at m_last, which tells
 * AddElement where the next slot is and lets removals detach the last node. Each element holds its
 * node through SetHeapNode, so after its key changes it can be re-sifted or removed in place.
 */
package com.calretro.epvweb.shared;

public class ERHeap {

	public class HEAP_NODE {
		T data = null;
		ERHeap heap;
		HEAP_NODE father;
		HEAP_NODE left;
		HEAP_NODE right;
		HEAP_NODE next;
		HEAP_NODE prev;
		
		HEAP_NODE(ERHeap pheap) {
			heap = pheap;
			father = null;
			left = null;
			right = null;
			next = null;
			prev = null;
		}
		
		//functions
		void Move() {
			heap.Move(this);
		}
		
		void Remove() {
			heap.Remove(this);
		}
		
		/**
		 * Returns the first node, searched depth-first, that has a smaller child, or null when the
		 * subtree is in order.
		 */
		HEAP_NODE Check() {
			HEAP_NODE pHeapNode = null;
			
			if((left != null && left.data.IsLess(data)) ||
				(right != null && right.data.IsLess(data)))
				pHeapNode = this;
			else {
				//if problem is detected return !
				if(pHeapNode == null && left != null)
					pHeapNode = left.Check();
				if(pHeapNode == null && right != null)
					pHeapNode = right.Check();
			}
			
			return pHeapNode;
		}
	}

	
	int GetCount() { return (m_dwCount); }
	boolean IsEmpty() {
		if(m_dwCount != 0)
			return false;
		return true;
	}
		

	HEAP_NODE m_head = null;
	HEAP_NODE m_last = null;
	int m_dwCount;
	
	
	/**
	 * Swaps payloads only, so the tree shape and the next/prev chain stay fixed; the back-pointers
	 * are reset to match.
	 */
	void ExchangeData(HEAP_NODE n1, HEAP_NODE n2) {
		T t = n1.data;
		n1.data = n2.data;
		n2.data = t;

		n1.data.SetHeapNode(n1);
		n2.data.SetHeapNode(n2);
	}
	
	/**
	 * Sifts up while smaller than the father, else sifts down toward the smaller child (the right
	 * one on ties).
	 */
	void Move(HEAP_NODE n) {
		//up
		if(n.father != null && n.data.IsLess(n.father.data) ) {
			while ((n.father != null) && n.data.IsLess(n.father.data)) {
				ExchangeData(n, n.father);
				n = n.father;
			}
		}
		else {
			//down
			while(	(n.left != null && n.left.data.IsLess(n.data)) ||
					(n.right != null && n.right.data.IsLess(n.data)) )
			{
				HEAP_NODE r = null;
				if(n.left != null && (n.right == null || n.left.data.IsLess(n.right.data)) )
					r = n.left;
				else
					r = n.right;
				
				ExchangeData(n, r);
				
				n = r;

			}
		}
	}
	
	/**
	 * Fills p with the last element, detaches the last node, then re-sifts p in whichever
	 * direction it needs; when p is the last node nothing moves.
	 */
	void Remove(HEAP_NODE p) {
		HEAP_NODE tomove = null;
		
		m_dwCount--;
		p.data.SetHeapNode(null);
		p.data = null;
		
		if(m_last != p) {
			p.data = m_last.data;
			p.data.SetHeapNode(p);
			m_last.data = null;

			tomove = p;
		}
		
		if(m_last == m_head) {
			m_head = null;
			m_last = null;
		}
		else {
			HEAP_NODE r = m_last;
			m_last = r.prev;
			m_last.next = null;
			
			if(r.father.left == r)
				r.father.left = null;
			else
				r.father.right = null;
			r = null;
		}
		if(tomove != null)
			Move(tomove);

	}

	void Clear() {
		HEAP_NODE n = m_head;
		while(n != null) {
			HEAP_NODE r = n;
			n = n.next;
			r.data = null;
			r = null;
		}
		m_dwCount = 0;
		m_head = null;
		m_last = null;
	}

	void AddElement(T t)	{
		if(t == null)
			return;
		
		HEAP_NODE n = new HEAP_NODE(this);

		m_dwCount++;

		n.data = t;
		t.SetHeapNode(n);

		if(m_head == null)
		{
			m_head = n;
			m_last = n;
		}
		else
		{
			HEAP_NODE lastfather = m_last.father;
			n.prev = m_last;
			m_last.next = n;
			m_last = n;

			// With only the head present, the new node becomes its left child; otherwise it goes
			// right of the last node's father, or left under that father's next node once the
			// right slot is taken.
			if(lastfather == null) {
				m_head.left = n;
				n.father = m_head;
			}
			else if(lastfather.right == null) {
				lastfather.right = n;
				n.father = lastfather;
			}
			else {
				HEAP_NODE f = lastfather.next;
				f.left = n;
				n.father = f;
			}

			Move(n);
		}
	}
	
	public T GetElement()	{
		if(m_head == null)
			return null;
		
		m_dwCount--;
		
		T elem = m_head.data;
		m_head.data = null;
		elem.SetHeapNode(null);

		if(m_head == m_last) {
			m_head = null;
			m_last = null;
		}
		else
		{
			m_head.data = m_last.data;
			m_head.data.SetHeapNode(m_head);
			m_last.data = null;
			
			HEAP_NODE p = m_last;
			m_last = p.prev;
			m_last.next = null;
			
			if(p.father.left == p)
				p.father.left = null;
			else
				p.father.right = null;
			p = null;
			Move(m_head);
		}
		
		return elem;
	}

}
