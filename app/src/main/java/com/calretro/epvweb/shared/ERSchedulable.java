/*
 * Base task ordered by m_nPriority in a scheduler heap, with the lower value at the head; ERImage
 * sets the negated priority, so larger image priorities run first. SetPriority re-sifts the task
 * in place through its heap node, and Finished frees the scheduler's run slot and starts the next
 * task.
 */
package com.calretro.epvweb.shared;

public class ERSchedulable implements T {

	protected int m_nPriority;
	ERHeap.HEAP_NODE m_pHeapNode;
	protected ERSchedulerST m_pScheduler;

	//THeap implementation
	@Override
	public boolean IsLess(Object c) {
		if(m_nPriority < ((ERSchedulable)c).m_nPriority)
			return true;
		return false;
	}

	@Override
	public boolean IsMore(Object c) {
		if(m_nPriority > ((ERSchedulable)c).m_nPriority)
			return true;
		return false;
	}

	@Override
	public boolean IsSame(Object c) {
		if(m_nPriority == ((ERSchedulable)c).m_nPriority)
			return true;
		return false;
	}
	
	@Override
	public void SetHeapNode(ERHeap.HEAP_NODE n) { m_pHeapNode = n; }
	
	public void SetPriority(int nPriority) {
		if(m_nPriority == nPriority)
			return;

		m_nPriority = nPriority;
		MoveHeap();
	}
		
	void MoveHeap() {
		if(m_pHeapNode != null)
			m_pHeapNode.Move();
	}
	
	void RemoveHeap() { 
		if(m_pHeapNode != null)
			m_pHeapNode.Remove();
	}

	boolean IsInHeap() { 
		if(m_pHeapNode != null)
			return true;
		return false;
	}
	
	
	/**
	 * The default Run finishes at once, releasing its slot.
	 */
	public void Run() {
		Finished();  //virtual
	}
	
	public void Finished() {
		//to call from the Downloader when finished downloading
		m_pScheduler.nRunning--;
		m_pScheduler.StartNextTask();
	}
}
