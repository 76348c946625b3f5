/*
 * Loads a level's terrain from a binary asset stream and keeps the loaded world in static fields
 * for the rest of the game to query, update and draw. reset chooses a map, and loadNextChunk is
 * then called repeatedly, doing one stage per call, until it returns 100; the stages fill the
 * height and tint samples, road flags, the grid of TerrainTile cells, the enemies, critters,
 * player start and hunters. Each frame, update recomputes a window of cells around the camera and
 * ticks every entity; the render methods and isInBounds use only that window. heightAt and colorAt
 * interpolate the loaded samples at any world point, and checkLevelComplete and completeLevel
 * decide when finished becomes true.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Terrain {

	public static Random random = new Random();
	/**
	 * Normalised heights from 0 to 1, indexed [x][z] with heightRes+1 samples per side; callers
	 * multiply by heightScale.
	 */
	private static float[][] heights;
	private static int[][] tintRed;
	private static int[][] tintGreen;
	private static int[][] tintBlue;
	/**
	 * One colour per tile, indexed [col][row]; step 4 packs each tile's three channels into a
	 * 0xRRGGBB value.
	 */
	private static int[][] cellR;
	private static int[][] cellG;
	private static int[][] cellB;
	/**
	 * Side length of the square world in world units, always gridSize*800, so tile (col,row)
	 * covers x from col*800 to col*800+800.
	 */
	public static float worldSize;
	public static float heightScale;
	public static float lodDistance;
	public static int gridSize;
	public static TerrainTile[][] cells;
	public static Vector critters = new Vector(20);
	public static Vector hunters;
	public static int mapIndex = 0;
	public static int loadStep;
	public static int cellIndex;
	public static int objectCount = 0;
	public static int[] objectTypes;
	public static int[] objectWidths;
	public static int[] objectDepths;
	public static int[] objectModelIds;
	/**
	 * One flag per tile corner, (gridSize+1) per side and indexed [x][z]; step 4 reads a flag pair
	 * along each tile edge.
	 */
	public static boolean[][] roadFlags;
	/**
	 * The four bounds form a half-open window of cells, min inclusive and max exclusive, each
	 * clamped to 0..gridSize.
	 */
	public static int minCellX;
	public static int minCellY;
	public static int maxCellX;
	public static int maxCellY;
	public static boolean finished;
	public static Vec3 playerPosition;
	/**
	 * Kept open between calls so each load stage continues from where the previous one stopped
	 * reading; step 6 closes it.
	 */
	private static DataInputStream input;
	/**
	 * Mesh preloading runs only on the first load; later levels reuse it.
	 */
	private static boolean tablesPending = true;

	/**
	 * Must be called before the first loadNextChunk of a level, since the loader reads loadStep
	 * and cellIndex to resume.
	 */
	public static void reset(int level) {
		Terrain.mapIndex = level;
		loadStep = 0;
		cellIndex = 0;
		finished = false;
		input = null;
		critters.removeAllElements();
	}

	/**
	 * Reads only the map count: skips the object-table block by its length prefix and closes the
	 * stream, returning 0 if reading fails.
	 */
	public static int readMapCount() {
		try {
			input = Assets.openStream(65536);
			// Two bytes combine as high*255+low, the same rule used everywhere in this file; bytes
			// 1 and 10 give 265.
			int len = input.readUnsignedByte() * 255 + input.readUnsignedByte();
			input.skipBytes(len);
			int val = input.readUnsignedByte();
			input.close();
			return val;
		} catch (IOException ex) {
			return 0;
		}
	}

	private static int[] range(int from, int to) {
		int[] values = new int[to - from + 1];
		int idx = 0;
		for (int i = from; i <= to; ++i) {
			values[idx++] = i;
		}
		return values;
	}

	/**
	 * Returns pairs {i, i+offset}; from 2, to 3, offset 100 gives {2, 102, 3, 103}.
	 */
	private static int[] rangeWithOffset(int from, int to, int offset) {
		int[] values = new int[(to - from + 1) * 2];
		int idx = 0;
		for (int i = from; i <= to; ++i) {
			values[idx++] = i;
			values[idx++] = i + offset;
		}
		return values;
	}

	private static void initTables() {
		if (tablesPending) {
			Scene3D.preloadMeshes(new int[] { 1, 2 }, 0);
			Scene3D.preloadMeshes(range(355 - 5, 382 - 5), 2);
			Scene3D.preloadMeshes(rangeWithOffset(205 - 5, 222 - 5, 100), 1);
			Scene3D.preloadMeshes(rangeWithOffset(223 - 5, 289 - 5, 100), 3);
			Scene3D.preloadMeshes(new int[] { 390 - 5, 391 - 5 }, 3);
			tablesPending = false;
		}
	}

	/**
	 * Each call runs the stage in loadStep and returns a progress percentage; step 4 builds one
	 * tile per call, and step 7 does not advance loadStep, so callers must stop once 100 comes
	 * back. An IOException also yields 100, ending the load with whatever was read.
	 */
	public static int loadNextChunk() {
		int progress = 0;
		try {
			switch (loadStep) {
				case 0: {
					minCellY = 0;
					maxCellY = 0;
					maxCellX = 0;
					minCellX = 0;
					input = Assets.openStream(65536);
					// These two header bytes are read and discarded.
					input.readUnsignedByte();
					input.readUnsignedByte();
					objectCount = input.readUnsignedByte();
					objectTypes = new int[objectCount];
					objectWidths = new int[objectCount];
					objectDepths = new int[objectCount];
					objectModelIds = new int[objectCount];
					// Each object record is 29 bytes: type, 20 skipped bytes, width, depth, a
					// two-byte model id and four ignored bytes.
					for (int i = 0; i < objectCount; ++i) {
						objectTypes[i] = input.readUnsignedByte();
						input.skipBytes(20);
						objectWidths[i] = input.readUnsignedByte();
						objectDepths[i] = input.readUnsignedByte();
						objectModelIds[i] = input.readUnsignedByte() * 255 + input.readUnsignedByte();
						input.readUnsignedByte();
						input.readUnsignedByte();
						input.readUnsignedByte();
						input.readUnsignedByte();
					}
					initTables();
					++loadStep;
					progress = 5;
					break;
				}

				case 1: {
					int mapCount = input.readUnsignedByte();
					// Wraps an out-of-range level number, so with 3 maps a level of 4 loads map 1.
					mapIndex %= mapCount;
					// Maps follow each other, each prefixed by its byte length, so the earlier
					// maps are skipped whole.
					for (int i = 0; i < mapIndex; ++i) {
						int skip = input.readUnsignedByte() * 255 + input.readUnsignedByte();
						input.skipBytes(skip);
					}
					++loadStep;
					progress = 10;
					break;
				}

				case 2: {
					input.readUnsignedByte();
					input.readUnsignedByte();
					int heightRes = input.readUnsignedByte();
					gridSize = input.readUnsignedByte();
					worldSize = gridSize * 800;
					// Height scale grows with world size but is capped: gridSize 2 gives 1600/5 =
					// 320, gridSize 4 gives 3200/5 = 640, clamped to 500.
					heightScale = Math.min(worldSize / 5f, 500f);
					lodDistance = 266.66666f;
					heights = new float[heightRes + 1][heightRes + 1];
					tintRed = new int[heightRes + 1][heightRes + 1];
					tintGreen = new int[heightRes + 1][heightRes + 1];
					tintBlue = new int[heightRes + 1][heightRes + 1];
					cellR = new int[gridSize][gridSize];
					cellG = new int[gridSize][gridSize];
					cellB = new int[gridSize][gridSize];
					// Each sample is four bytes: height, then red, green and blue tint.
					for (int row = 0; row <= heightRes; ++row) {
						for (int col = 0; col <= heightRes; ++col) {
							heights[col][row] = input.readUnsignedByte() / 255f;
							tintRed[col][row] = input.readUnsignedByte();
							tintGreen[col][row] = input.readUnsignedByte();
							tintBlue[col][row] = input.readUnsignedByte();
						}
					}
					for (int row = 0; row < gridSize; ++row) {
						for (int col = 0; col < gridSize; ++col) {
							cellR[col][row] = input.readUnsignedByte();
							cellG[col][row] = input.readUnsignedByte();
							cellB[col][row] = input.readUnsignedByte();
						}
					}
					++loadStep;
					progress = 15;
					break;
				}

				case 3: {
					// The flags are bit-packed, so the byte count is rounded up: gridSize 4 needs
					// 25 bits, giving 3 bytes plus 1 for the remainder, 4 bytes in all.
					int byteCount = (gridSize + 1) * (gridSize + 1) / 8;
					if ((gridSize + 1) * (gridSize + 1) % 8 > 0) {
						++byteCount;
					}
					roadFlags = new boolean[gridSize + 1][gridSize + 1];
					int wx = 0;
					int wy = 0;
					for (int i = 0; i < byteCount; ++i) {
						int byteVal = input.readUnsignedByte();
						for (int bit = 0; bit < 8; ++bit) {
							// Bits are read lowest first and fill x along a row before moving to
							// the next z; padding bits after the last flag are ignored by the
							// break.
							roadFlags[wx][wy] = (byteVal & 1 << bit) != 0;
							++wx;
							if (wx > gridSize) {
								wx = 0;
								++wy;
								if (wy > gridSize) {
									break;
								}
							}
						}
					}
					// Runs only after roadFlags is filled.
					Critter.buildPathTable();
					++loadStep;
					progress = 20;
					break;
				}

				// cellIndex walks tiles in row-major order and the grid is allocated only on the
				// first call; cells skipped in city mode stay null, which is why every cell access
				// elsewhere checks for null.
				case 4: {
					if (cellIndex == 0) {
						cells = new TerrainTile[gridSize][gridSize];
					}
					int row = cellIndex / gridSize;
					int col = cellIndex % gridSize;
					boolean shouldRender = true;
					if (GameScreen.mode == 0 && CityGame.isActive()) {
						// Build the tile only if one of its corners lies within the visible radius of the map centre
						shouldRender = false;
						Vec3 center = new Vec3(worldSize * 0.5f, 0f, worldSize * 0.5f);
						Vec3[] corners = new Vec3[4];
						corners[0] = new Vec3(col * 800, 0f, row * 800);
						corners[1] = new Vec3(col * 800 + 800, 0f, row * 800);
						corners[2] = new Vec3(col * 800, 0f, row * 800 + 800);
						corners[3] = new Vec3(col * 800 + 800, 0f, row * 800 + 800);
						for (int i = 0; i < 4 && !shouldRender; ++i) {
							if (Vec3.distance(corners[i], center) < CityGame.visibleRadius) {
								shouldRender = true;
							}
						}
					}
					if (shouldRender) {
						// Bit 4 marks the tile's +x edge and bit 1 its +z edge when both corners
						// of that edge are flagged; bits 8 and 2 test the next tile's edges, which
						// need index col+2 or row+2 and so only exist away from the last row and
						// column.
						int neighbors = 0;
						if (roadFlags[col + 1][row + 0] && roadFlags[col + 1][row + 1]) {
							neighbors |= 4;
						}
						if (roadFlags[col + 0][row + 1] && roadFlags[col + 1][row + 1]) {
							neighbors |= 1;
						}
						if (row < gridSize - 1 && col < gridSize - 1) {
							if (roadFlags[col + 1][row + 1] && roadFlags[col + 1][row + 2]) {
								neighbors |= 8;
							}
							if (roadFlags[col + 1][row + 1] && roadFlags[col + 2][row + 1]) {
								neighbors |= 2;
							}
						}
						int cellColor = (cellR[col][row] & 255) << 16 | (cellG[col][row] & 255) << 8
								| cellB[col][row] & 255;
						cells[col][row] = new TerrainTile();
						cells[col][row].rebuild(col, row, neighbors, cellColor);
					}
					++cellIndex;
					int total = gridSize * gridSize;
					if (cellIndex >= total) {
						++loadStep;
					}
					// Integer progress over the 20 to 90 range; with gridSize 4 and cellIndex 8 it
					// is 20 + 560/16 = 55.
					progress = 20 + 70 * cellIndex / total;
					break;
				}

				case 5: {
					int enemyCount = input.readUnsignedByte() * 255 + input.readUnsignedByte();
					for (int i = 0; i < enemyCount; ++i) {
						int eType = input.readUnsignedByte();
						int ex = input.readUnsignedByte() * 255 + input.readUnsignedByte();
						int ez = input.readUnsignedByte() * 255 + input.readUnsignedByte();
						int yaw = input.readUnsignedByte();
						// Category 5 when the object table marks this type as 5, otherwise 0;
						// completion checks count only category 0.
						int category = (objectTypes[eType] == 5) ? 5 : 0;
						// The enemy stands on the terrain surface, and the yaw byte becomes a
						// fraction from 0 to 1; addToCell drops it if its tile was not built.
						Enemy enemy = new Enemy(category, eType, ex, heightAt(ex, ez) * heightScale, ez, yaw / 255f);
						addToCell(enemy);
					}
					++loadStep;
					progress = 93;
					break;
				}

				case 6: {
					int critterCount = input.readUnsignedByte();
					int fishCount = input.readUnsignedByte();
					int duckCount = input.readUnsignedByte();
					// The count byte is always read, but these critters are created only when
					// spawn points exist.
					if (Critter.spawnPoints.length > 0) {
						for (int i = 0; i < critterCount; ++i) {
							critters.addElement(new Critter(0));
						}
					}
					Vector pathPoints = new Vector(3);
					boolean[] looping = new boolean[3];
					// Always three paths, each a looping flag, a point count and two-byte x and z
					// per point; pathPoints gets only the non-empty paths while looping keeps all
					// three entries in file order.
					for (int i = 0; i < 3; ++i) {
						looping[i] = input.readUnsignedByte() != 0;
						int pointCount = input.readUnsignedByte();
						float[] pts = new float[pointCount * 2];
						for (int j = 0; j < pointCount; ++j) {
							int px = input.readUnsignedByte() * 255 + input.readUnsignedByte();
							int pz = input.readUnsignedByte() * 255 + input.readUnsignedByte();
							pts[j * 2 + 0] = px;
							pts[j * 2 + 1] = pz;
						}
						if (pointCount > 0) {
							pathPoints.addElement(pts);
						}
					}
					Critter.setPaths(pathPoints, looping);
					for (int i = 0; i < fishCount; ++i) {
						critters.addElement(new Critter(1));
					}
					for (int i = 0; i < duckCount; ++i) {
						critters.addElement(new Critter(2));
					}
					int startX = input.readUnsignedByte() * 255 + input.readUnsignedByte();
					int startZ = input.readUnsignedByte() * 255 + input.readUnsignedByte();
					playerPosition = new Vec3(startX, heightAt(startX, startZ) * heightScale, startZ);
					CameraRig.yaw = -1.4707963f;
					CameraRig.pitch = 0.85f;
					CameraRig.distance = 700f;
					// Last read from the asset; stage 7 needs no more input.
					input.close();
					++loadStep;
					progress = 96;
					break;
				}

				case 7: {
					hunters = new Vector();
					// Hunters appear only from round 2, with a count set by difficulty.
					if (GameScreen.round >= 2) {
						for (int i = 0; i < GameTables.hunterCounts[GameScreen.difficulty]; ++i) {
							int bx = (int) (randomFloat() * worldSize);
							int bz = (int) (randomFloat() * worldSize);
							// Snap the spawn point onto the nearest map edge
							if (Math.abs(bx - worldSize * 0.5f) < Math.abs(bz - worldSize * 0.5f)) {
								bz = (bz - worldSize * 0.5f > 0f) ? ((int) worldSize) : 0;
							} else {
								bx = (bx - worldSize * 0.5f > 0f) ? ((int) worldSize) : 0;
							}
							hunters.addElement(new Fish(new Vec3(bx, 0f, bz)));
						}
					}
					progress = 100;
					break;
				}
			}
		} catch (IOException ex) {
			progress = 100;
		}
		return progress;
	}

	/**
	 * Eases between a and b using the cosine table; t*512 is masked to 0..1023, so t at 0.5 reads
	 * entry 256 and t at 1 reads entry 512.
	 */
	public static float smoothLerp(float a, float b, float t) {
		float smooth = 0.5f - FastMath.cosineTable[(int) (t * 256f * 2f) & 0x3FF] / 2048f;
		return a * (1f - smooth) + b * smooth;
	}

	public static float lerp(float a, float b, float t) {
		return a * (1f - t) + b * t;
	}

	public static float randomFloat() {
		return random.nextFloat();
	}

	/**
	 * The remainder's magnitude is below bound, so the result lies in 0..bound-1; a bound of 0
	 * throws ArithmeticException.
	 */
	public static int randomInt(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * The window spans from one cell before the camera's cell to two cells after it, widened by
	 * one more cell on the side opposite the view direction; camX 2500 gives cx 3, so x runs 2 to
	 * 5, or 1 to 5 when fwdX is positive.
	 */
	public static void updateBounds(float camX, float camZ, float fwdX, float fwdZ) {
		int cx = (int) (camX / 800f);
		minCellX = cx - 1;
		if (fwdX > 0f) {
			--minCellX;
		}
		minCellX = clampCell(minCellX);
		maxCellX = cx + 2;
		if (fwdX < 0f) {
			++maxCellX;
		}
		maxCellX = clampCell(maxCellX);
		int cz = (int) (camZ / 800f);
		minCellY = cz - 1;
		if (fwdZ > 0f) {
			--minCellY;
		}
		minCellY = clampCell(minCellY);
		maxCellY = cz + 2;
		if (fwdZ < 0f) {
			++maxCellY;
		}
		maxCellY = clampCell(maxCellY);
	}

	/**
	 * Every exception in the frame update is swallowed, so a failure stops the rest of that
	 * frame's update without reporting.
	 */
	public static void update(float dt) {
		try {
			updateBounds(CameraRig.getCameraX(), CameraRig.getCameraZ(), CameraRig.getDirX(), CameraRig.getDirZ());
			for (int j = 0; j < gridSize; ++j) {
				for (int i = 0; i < gridSize; ++i) {
					// Enemies in all cells tick, not just the visible window; k is stepped back
					// after a removal because the vector shifts the next element into slot k.
					for (int k = 0; cells[i][j] != null && k < cells[i][j].enemies.size(); ++k) {
						Enemy ent = (Enemy) cells[i][j].enemies.elementAt(k);
						ent.tick(dt);
						if (ent.isComplete()) {
							cells[i][j].enemies.removeElement(ent);
							--k;
						}
					}
				}
			}
			// Picks the 2x2 block of cells nearest the focus by which half of its cell it is in: x
			// 1000 sits 200 into cell 1, giving cells 0 to 1, while x 1300 sits 500 in, giving
			// cells 1 to 2.
			int gx = (int) (WindScene.focusPos.x / 800f);
			int gy = (int) (WindScene.focusPos.z / 800f);
			int gxEnd = gx + 1;
			int gyEnd = gy + 1;
			if ((int) WindScene.focusPos.x % 800 < 400) {
				--gxEnd;
				--gx;
			}
			if ((int) WindScene.focusPos.z % 800 < 400) {
				--gyEnd;
				--gy;
			}
			gx = Math.max(0, gx);
			gy = Math.max(0, gy);
			gxEnd = Math.min(gridSize - 1, gxEnd);
			gyEnd = Math.min(gridSize - 1, gyEnd);
			for (int j = gy; j <= gyEnd; ++j) {
				for (int i = gx; i <= gxEnd; ++i) {
					for (int k = 0; cells[i][j] != null && k < cells[i][j].enemies.size(); ++k) {
						Enemy ent = (Enemy) cells[i][j].enemies.elementAt(k);
						if (ent != null && ent.distanceToPlayer < 400f) {
							boolean hit = false;
							if (ent.checkHit(dt, WindScene.focusPos)) {
								hit = true;
							} else if (GameScreen.mode == 1 && ent.distanceToPlayer < 180f
									&& WindScene.gustCount > 0) {
								// In mode 1, nearby enemies are also tested at gustCount points
								// evenly spaced on a 120-unit circle around the focus, rotated by
								// spinAngle.
								float step = 6.2831855f / WindScene.gustCount;
								for (int g = 0; g < WindScene.gustCount; ++g) {
									float ang = WindScene.spinAngle + g * step;
									float gustX = WindScene.focusPos.x + (float) Math.cos(ang) * 120f;
									float gustZ = WindScene.focusPos.z + (float) Math.sin(ang) * 120f;
									if (ent.checkHit(dt, new Vec3(gustX, ent.position.y, gustZ))) {
										hit = true;
									}
								}
							}
							if (hit) {
								WindScene.addPickup(ent);
								cells[i][j].enemies.removeElement(ent);
							}
						}
					}
				}
			}
			for (int k = 0; k < critters.size(); ++k) {
				Critter obj = (Critter) critters.elementAt(k);
				if (obj != null) {
					int prevTx = obj.tileX;
					int prevTz = obj.tileZ;
					obj.update(dt);
					// Collision is tested only when the critter started the frame inside the
					// visible window; a colliding critter moves from critters to the scene's
					// obstacles.
					if (prevTx >= minCellX && prevTx < maxCellX && prevTz >= minCellY && prevTz < maxCellY
							&& obj.checkCollision()) {
						critters.removeElement(obj);
						WindScene.addObstacle(obj);
					}
				}
			}
			for (int k = 0; k < hunters.size(); ++k) {
				Fish fish = (Fish) hunters.elementAt(k);
				fish.update(dt, hunters);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The upper clamp is gridSize rather than gridSize-1 because the max bounds are exclusive.
	 */
	private static int clampCell(int v) {
		return Math.min(Math.max(v, 0), gridSize);
	}

	/**
	 * Draws the tiles in the window together with each tile's buildings.
	 */
	public static void renderVisibleCells() {
		for (int j = minCellY; j < maxCellY; ++j) {
			for (int i = minCellX; i < maxCellX; ++i) {
				if (cells[i][j] != null) {
					cells[i][j].render();
					CityGame.renderBuildings(cells[i][j].buildings);
				}
			}
		}
	}

	public static void renderEntities() {
		try {
			for (int j = minCellY; j < maxCellY; ++j) {
				for (int i = minCellX; i < maxCellX; ++i) {
					if (cells[i][j] != null) {
						cells[i][j].render();
					}
				}
			}
			for (int k = 0; k < hunters.size(); ++k) {
				Fish fish = (Fish) hunters.elementAt(k);
				fish.render();
			}
			if (DCWind3D.crittersVisible) {
				for (int k = 0; k < critters.size(); ++k) {
					Critter obj = (Critter) critters.elementAt(k);
					if (obj != null) {
						int tx = obj.tileX;
						int ty = obj.tileZ;
						if (tx >= minCellX && tx < maxCellX && ty >= minCellY && ty < maxCellY) {
							obj.draw();
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws each windowed enemy's 2D overlay onto the given Graphics.
	 */
	public static void render(Graphics g) {
		for (int j = minCellY; j < maxCellY; ++j) {
			for (int i = minCellX; i < maxCellX; ++i) {
				for (int k = 0; cells[i][j] != null && k < cells[i][j].enemies.size(); ++k) {
					Enemy ent = (Enemy) cells[i][j].enemies.elementAt(k);
					ent.drawOverlay(g);
				}
			}
		}
	}

	/**
	 * Returns a normalised height from 0 to 1 by easing along x on the two bracketing rows, then
	 * along z between them. With 33 samples per side and worldSize 3200, samples lie 100 apart and
	 * x = 250 gives col 2 with a fraction of 0.5. Points outside are clamped to the map edge, the
	 * last sample reuses itself as its neighbour, and any exception returns 0.
	 */
	public static float heightAt(float x, float z) {
		try {
			if (x < 0f) {
				x = 0f;
			}
			if (z < 0f) {
				z = 0f;
			}
			if (x > worldSize) {
				x = worldSize;
			}
			if (z > worldSize) {
				z = worldSize;
			}
			int maxIdx = heights.length - 1;
			float cellSz = worldSize / maxIdx;
			int col = (int) (x / worldSize * maxIdx);
			int col1 = col + 1;
			if (col1 >= heights.length) {
				col1 = col;
			}
			float colFrac = (x - col * cellSz) / cellSz;
			int row = (int) (z / worldSize * maxIdx);
			int row1 = row + 1;
			if (row1 >= heights.length) {
				row1 = row;
			}
			float rowFrac = (z - row * cellSz) / cellSz;
			float s = 0.5f - FastMath.cosineTable[(int) (colFrac * 256f * 2f) & 0x3FF] / 2048f;
			float topH = heights[col][row] * (1f - s) + heights[col1][row] * s;
			float botH = heights[col][row1] * (1f - s) + heights[col1][row1] * s;
			return smoothLerp(topH, botH, rowFrac);
		} catch (Exception e) {
			return 0f;
		}
	}

	/**
	 * Linear rather than eased interpolation of the tint samples, packed as 0xRRGGBB; points
	 * exactly on a map edge return 0.
	 */
	public static int colorAt(float x, float z) {
		try {
			if (x == 0f || z == 0f || x == worldSize || z == worldSize) {
				return 0;
			}
			if (x < 0f) {
				x = 0f;
			}
			if (z < 0f) {
				z = 0f;
			}
			if (x > worldSize) {
				x = worldSize;
			}
			if (z > worldSize) {
				z = worldSize;
			}
			int res = heights.length - 1;
			float texSize = worldSize / res;
			int col = (int) (x / worldSize * res);
			int col1 = col + 1;
			if (col1 >= tintRed.length) {
				col1 = col;
			}
			float colFrac = (x - col * texSize) / texSize;
			int row = (int) (z / worldSize * res);
			int row1 = row + 1;
			if (row1 >= tintRed.length) {
				row1 = row;
			}
			float rowFrac = (z - row * texSize) / texSize;
			int redTop = (int) lerp(tintRed[col][row], tintRed[col1][row], colFrac);
			int redBottom = (int) lerp(tintRed[col][row1], tintRed[col1][row1], colFrac);
			int greenTop = (int) lerp(tintGreen[col][row], tintGreen[col1][row], colFrac);
			int greenBottom = (int) lerp(tintGreen[col][row1], tintGreen[col1][row1], colFrac);
			int blueTop = (int) lerp(tintBlue[col][row], tintBlue[col1][row], colFrac);
			int blueBottom = (int) lerp(tintBlue[col][row1], tintBlue[col1][row1], colFrac);
			// Channels stay within 0..255, so adding the shifted parts never carries into the next
			// channel.
			return ((int) lerp(redTop, redBottom, rowFrac) << 16) + ((int) lerp(greenTop, greenBottom, rowFrac) << 8) + (int) lerp(blueTop, blueBottom, rowFrac);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Tests the cell containing the point against the current visible window.
	 */
	public static boolean isInBounds(float x, float z) {
		int cx = clampCell((int) (x / 800f));
		int cy = clampCell((int) (z / 800f));
		return cx >= minCellX && cx < maxCellX && cy >= minCellY && cy < maxCellY;
	}

	/**
	 * Integer division picks the tile, so x 1700 goes to column 2; an enemy whose tile was never
	 * built is dropped.
	 */
	public static void addToCell(Enemy e) {
		int tx = (int) e.position.x / 800;
		int ty = (int) e.position.z / 800;
		if (cells[tx][ty] != null) {
			cells[tx][ty].addEnemy(e);
		}
	}

	/**
	 * Modes 1 and 2 finish once every category-0 enemy is done; mode 0 also needs the pickup list
	 * empty and only counts enemies of the chosen type.
	 */
	public static void checkLevelComplete() {
		if (GameScreen.mode == 1 || GameScreen.mode == 2) {
			for (int i = 0; i < gridSize; ++i) {
				for (int j = 0; j < gridSize; ++j) {
					for (int k = 0; k < cells[i][j].enemies.size(); ++k) {
						Enemy ent = (Enemy) cells[i][j].enemies.elementAt(k);
						if (ent.category == 0 && !ent.done) {
							return;
						}
					}
				}
			}
			finished = true;
		} else if (GameScreen.mode == 0) {
			if (WindScene.pickups.size() > 0) {
				return;
			}
			for (int i = 0; i < gridSize; ++i) {
				for (int j = 0; j < gridSize; ++j) {
					for (int k = 0; k < cells[i][j].enemies.size(); ++k) {
						Enemy ent = (Enemy) cells[i][j].enemies.elementAt(k);
						if (ent.category == 0 && !ent.done && ent.subtype == CityGame.chosenType) {
							return;
						}
					}
				}
			}
			finished = true;
		}
	}

	/**
	 * Uses the same edge-snapping rule as load stage 7 and appends to the existing hunters.
	 */
	public static void spawnHunters(int num) {
		for (int n = 0; n < num; ++n) {
			int bx = (int) (randomFloat() * worldSize);
			int bz = (int) (randomFloat() * worldSize);
			if (Math.abs(bx - worldSize * 0.5f) < Math.abs(bz - worldSize * 0.5f)) {
				bz = (bz - worldSize * 0.5f > 0f) ? ((int) worldSize) : 0;
			} else {
				bx = (bx - worldSize * 0.5f > 0f) ? ((int) worldSize) : 0;
			}
			hunters.addElement(new Fish(new Vec3(bx, 0f, bz)));
		}
	}

	public static void completeLevel() {
		if (GameScreen.mode == 0) {
			for (int j = 0; j < gridSize; ++j) {
				for (int i = 0; i < gridSize; ++i) {
					for (int k = 0; k < cells[i][j].enemies.size(); ++k) {
						Enemy ent = (Enemy) cells[i][j].enemies.elementAt(k);
						if (ent.subtype == CityGame.chosenType) {
							WindScene.addPickup(ent);
							cells[i][j].enemies.removeElement(ent);
							// Restarts the scan of this cell after each removal, since removal
							// shifts the remaining enemies down.
							k = -1;
						}
					}
				}
			}
		} else if (GameScreen.mode == 1 || GameScreen.mode == 3) {
			for (int i = 0; i < gridSize; ++i) {
				for (int j = 0; j < gridSize; ++j) {
					for (int k = 0; k < cells[i][j].enemies.size(); ++k) {
						Enemy ent = (Enemy) cells[i][j].enemies.elementAt(k);
						if (ent.category == 0) {
							ent.done = true;
						}
					}
				}
			}
		} else if (GameScreen.mode == 2) {
			// Mode 2 also advances the level and either moves to phase 2 at tutorial step 4 or
			// returns to phase 0 with its load step and dialog cleared.
			++GameScreen.currentLevel;
			if (GameScreen.tutorialStep == 4) {
				GameScreen.phase = 2;
			} else {
				GameScreen.phase = 0;
				GameScreen.loadStep = 0;
				GameScreen.dialog = null;
			}
		}
		// Every mode ends with finished set, whatever branch ran.
		finished = true;
	}

}
