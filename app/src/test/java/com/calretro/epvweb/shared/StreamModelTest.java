/*
 * Checks the rules the image stream relies on, one test per rule, with no server. The heap test
 * fills an ERHeap from a seeded Random, removes and reprioritises some entries, then drains it and
 * checks the order. The scheduler test uses Task, which logs each run into a shared list, to see
 * which tasks start and in what order. The image helper builds ERImage objects for the block ring
 * search and for the priorities spread across ERDoc, ERStudy and ERSeries. The last test overrides
 * the no-argument ScheduleDownload so that calls are recorded and nothing is downloaded.
 */
package com.calretro.epvweb.shared;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** The rules the image stream rests on: heap, scheduler, block ring search, priorities. */
public class StreamModelTest {

	/**
	 * Task takes its priority straight into m_nPriority and appends itself to the shared ran list
	 * when Run is called, so the list shows the start order.
	 */
	static class Task extends ERSchedulable {
		final List<Task> ran;
		Task(int priority, List<Task> ran) { m_nPriority = priority; this.ran = ran; }
		@Override public void Run() { ran.add(this); } // holds its slot until ScratchOne
	}

	@Test
	public void heapPopsSmallestFirstAfterRemoveAndReprioritise() {
		ERHeap heap = new ERHeap();
		List<Task> tasks = new ArrayList<>();
		Random rnd = new Random(7);
		for (int i = 0; i < 200; i++) {
			// The heap test never calls Run, so these tasks get a null list.
			Task t = new Task(rnd.nextInt(50), null);
			tasks.add(t);
			heap.AddElement(t);
		}
		// Indices 0, 3, …, 198 are removed, which is 67 tasks; that gives the 133 expected below.
		for (int i = 0; i < 200; i += 3)
			tasks.get(i).RemoveHeap();
		// Indices 1, 4, …, 199 stay in the heap and get new priorities in -50..49, so the heap has
		// to reorder entries it already holds.
		for (int i = 1; i < 200; i += 3)
			tasks.get(i).SetPriority(rnd.nextInt(100) - 50);
		assertEquals(200 - 67, heap.GetCount());
		int last = Integer.MIN_VALUE, n = 0;
		// Drains until GetElement returns null. Each popped task must no longer report IsInHeap,
		// and priorities must never decrease.
		for (T t; (t = heap.GetElement()) != null; n++) {
			assertTrue(((Task)t).m_nPriority >= last);
			assertFalse(((Task)t).IsInHeap());
			last = ((Task)t).m_nPriority;
		}
		assertEquals(133, n);
		assertTrue(heap.IsEmpty());
	}

	@Test
	public void schedulerRunsAtMostMaxAndScratchOneStartsTheBestWaiting() {
		List<Task> ran = new ArrayList<>();
		// With a limit of 2, a and b start at once when added, whatever their priorities, and c
		// and d wait.
		ERSchedulerST sch = new ERSchedulerST(2);
		Task a = new Task(5, ran), b = new Task(1, ran), c = new Task(3, ran), d = new Task(4, ran);
		sch.AddTask(a);
		sch.AddTask(b);
		sch.AddTask(c);
		sch.AddTask(d);
		assertEquals(List.of(a, b), ran);
		d.SetPriority(0);	// a queued task moves ahead
		// d now has priority 0, below c's 3, so the first freed slot goes to d.
		sch.ScratchOne();
		assertEquals(List.of(a, b, d), ran);
		// The first of these three calls starts c. The other two free the last two slots, so four
		// ScratchOne calls match the four started tasks.
		sch.ScratchOne();
		sch.ScratchOne();
		sch.ScratchOne();
		assertEquals(List.of(a, b, d, c), ran);
		assertEquals(0, sch.nRunning);	// never below zero
	}

	/**
	 * Builds a w-by-h image with nBytes passed through. Its axes lie along x, y and their cross
	 * product, and its origin is at (-10,-10,0). All other constructor arguments are the same for
	 * every test.
	 */
	static ERImage image(int w, int h, int nBytes) {
		Vector3f x = new Vector3f(1, 0, 0), y = new Vector3f(0, 1, 0);
		return new ERImage(null, 1, "uid", "file", w, h, 0, 1, new Vector3f(0.5f, 0.5f, 1), nBytes, 0,
				new Vector3f(-10, -10, 0), new Matrix4x4f(x, y, x.cross(y)), 400, 40, false);
	}

	@Test
	public void ringSearchStartsAtTheCentreAndVisitsEveryBlockOnce() {
		ERImage img = image(300, 300, 2);	// 3 x 3 blocks, the last row and column partial
		assertEquals(9, img.GetNumBlocks());
		// 300 = 2 × 128 + 44, so the blocks in the last column are 44 wide.
		assertEquals(44, (int)img.BlockAt(2, 2).data_size.x);
		List<Integer> order = new ArrayList<>();
		// Setting status to 1 after recording each block makes the next search skip it.
		for (JTextureBlock tb; img.MoreToDownload() && (tb = img.GetNextBlockToDownload()) != null; tb.status = 1)
			order.add(tb.ordinal);
		// The centre block 4 comes first, then the ring around it, and each of the nine ordinals
		// appears exactly once.
		assertEquals(List.of(4, 0, 6, 1, 7, 2, 8, 3, 5), order);
		// Once every block is marked, the search finds nothing.
		assertNull(img.GetNextBlockToDownload());

		// the camera over block (0,0) restarts the search there
		ERImage img2 = image(300, 300, 2);
		// Marks the centre block taken first, so the restart can't just return it again.
		img2.FindNextToDownload().status = 1;
		img2.CameraLookingFrom(img2.GetV2WMatrix().tra(new Vector3f(10, 10, 0)));
		assertEquals(0, img2.FindNextToDownload().ordinal);
	}

	@Test
	public void thumbnailsComeBeforeImagesAndTheShownImageBeforeAll() {
		ERDoc doc = new ERDoc();
		ERStudy study = new ERStudy(doc, "dud");
		doc.AddStudy(study);
		for (int s = 0; s < 2; s++) {
			ERSeries ser = study.SeriesFactory("s" + s, "", "CT");
			for (int i = 0; i < 3; i++)
				ser.AddImage(image(256, 256, 2));
			study.AddSeries(ser);
		}
		// Two series of three 256×256 images each, all initialised before priorities are set.
		study.InitAllImages(null);
		doc.ReadjustImgPriorities(-1, -1, -1);
		ERSeries ser = study.GetSeries(1);
		// With no view selected, images get 250, thumbnails 500, and a series' first thumbnail
		// 670, so every thumbnail ranks above every image.
		assertEquals(250, ser.GetImage(1).GetPriority());
		assertEquals(670, ser.GetImage(0).GetThumbnail().GetPriority());	// a series' first thumbnail
		assertEquals(500, ser.GetImage(1).GetThumbnail().GetPriority());
		assertEquals(256, ser.GetImage(0).GetThumbnail().sizeX);	// the first image's is high-res
		assertEquals(128, ser.GetImage(1).GetThumbnail().sizeX);

		// Showing image 1 of series 1 raises it to 750 and its thumbnail to 1000. Images one step
		// away drop to 420, and the other series keeps its base values.
		doc.ImageViewPriorities(0, 1, 1);
		assertEquals(750, ser.GetImage(1).GetPriority());
		assertEquals(1000, ser.GetImage(1).GetThumbnail().GetPriority());
		assertEquals(420, ser.GetImage(0).GetPriority());	// neighbours fall off with distance
		assertEquals(420, ser.GetImage(2).GetPriority());
		assertEquals(250, study.GetSeries(0).GetImage(1).GetPriority());

		// Selecting in the selector view lifts that thumbnail to 1000 and puts the image shown
		// before back to 250.
		doc.SelectorViewPriorities(0, 0, 0);
		assertEquals(1000, study.GetSeries(0).GetImage(0).GetThumbnail().GetPriority());
		assertEquals(250, ser.GetImage(1).GetPriority());

		ERArray<int[]> views = new ERArray<int[]>();
		views.add(new int[] { 0, 0 });
		views.add(new int[] { 1, 2 });
		// With these two entries, image 2 of series 1 is raised to 750, while image 0 of series 0
		// stays at its base 250.
		doc.CombinedViewPriorities(views);
		assertEquals(750, ser.GetImage(2).GetPriority());
		assertEquals(250, study.GetSeries(0).GetImage(0).GetPriority());

		ser.GetImage(2).DownloadComplete();	// a downloaded image keeps its priority
		// Running the base pass again must not reset the downloaded image.
		doc.ReadjustImgPriorities(-1, -1, -1);
		assertEquals(750, ser.GetImage(2).GetPriority());
	}

	@Test
	public void keyImageModeSchedulesOnlyThatImage() {
		List<String> scheduled = new ArrayList<>();
		ERSeries ser = new ERSeries("s", "", "CT");
		for (String f : new String[] { "A", "B" })
			ser.AddImage(new ERImage(null, 1, f + ".uid", f, 64, 64, 0, 1, new Vector3f(1, 1, 1), 1, 0, new Vector3f(), new Matrix4x4f(), 0, 0, false) {
				// Records the file name instead of downloading, so the test only sees which images
				// would be scheduled.
				@Override public void ScheduleDownload() { scheduled.add(m_strObjFileName); }
			});
		// A key matching the image's file name or its uid schedules it, and a null key schedules
		// any image. "B" therefore skips A, and "A.uid" schedules A.
		ser.GetImage(0).ScheduleDownload("B");
		ser.GetImage(1).ScheduleDownload("B");
		ser.GetImage(0).ScheduleDownload("A.uid");
		ser.GetImage(1).ScheduleDownload((String)null);
		assertEquals(List.of("B", "A", "B"), scheduled);
	}
}
