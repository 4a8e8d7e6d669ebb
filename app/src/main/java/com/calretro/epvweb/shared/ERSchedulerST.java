/*
 * Runs queued tasks in priority order, at most nMaxRun at a time, and counts running tasks in
 * nRunning. AddTask queues a task and tries to start it; a task's Finished or ScratchOne frees a
 * slot and starts the next one.
 */
package com.calretro.epvweb.shared;

public class ERSchedulerST {
	
	public ERSchedulerST(int maxRun) {
		nMaxRun = maxRun;
	}

	public class ERTaskHeap extends ERHeap {
		public ERSchedulable GetHead()   {
			if(m_head == null)
				return null;
			else
				return (ERSchedulable) m_head.data; 
		}
		boolean IsInHeap(ERSchedulable pTask) {
			HEAP_NODE p = m_head;
			while(p != null)
			{
				if(p.data == pTask)
					break;
				p = p.next;
			}
			if(p != null)
				return true;

			return false;
		}
		
		HEAP_NODE CheckTaskHeap() { 
			return (m_head!=null) ? m_head.Check() : null; 
		}
	}
	
	protected ERTaskHeap m_TaskHeap = new ERTaskHeap();
	
	protected int m_nTaskCounter = 0;
	int m_nDisableCnt;
	
	//virtuals
	protected void AddToQueue(ERSchedulable pTask) {
		m_TaskHeap.AddElement(pTask);
	}

	void RearrangeQueue() {
		if(!m_TaskHeap.IsEmpty())
			StartNextTask();
	}

	public synchronized void AddTask(ERSchedulable pTask) {
		if(pTask == null)
			return;

		pTask.m_pScheduler = this;
		AddToQueue(pTask);
		m_nTaskCounter++;
		
		StartNextTask();
	}

	protected int nMaxRun = 1; // number of tasks allowed to run at once
	public void SetMaxRun(int i) { nMaxRun = i; }
	
	protected int nRunning = 0;
	
	public synchronized void ScratchOne() {
		// Never lets the count go below zero.
		if(nRunning>0)
			nRunning--;
		StartNextTask();
	}
		
	public synchronized void StartNextTask()	{
		while(nRunning < nMaxRun) {
			ERSchedulable pTask = m_TaskHeap.GetHead();
			if(pTask == null)
				break;
				
			nRunning++;
			
			// Popped before Run because Run may call Finished, which re-enters StartNextTask and
			// would otherwise pick this same head again.
			m_TaskHeap.GetElement();
			pTask.Run();
		}
	}
}
