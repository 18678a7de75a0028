package c2ma.android.zodiacquest.hvga;

public class GameFieldElement {
	static int m_GameFieldOffsetX = 0; // game field top-left scr coord
	static int m_GameFieldOffsetY = 0; // game field top-left coord

	static int m_GameFieldCellW = 0; // game field elements widht
	static int m_GameFieldCellH = 0; // game field elements height

	int m_GravityVx = 0; // horizontal acceleration
	int m_GravityVy = 0; // vertical acceleration

	byte m_type = 0; // element type
	byte m_state = 0;
	int m_fieldX = 0; // position on the game field
	int m_fieldY = 0; // position on the game field
	int m_groundX = 0; // target position on the game field
	int m_groundY = 0; // target position on the game field
	byte m_artefactPart = 0; // artefact part index
	boolean m_animation = false;

	int m_bounceFrame = 0;

	static final int POSEIDON_FRAMES = 10;
	static int[] poseidonXY = new int[2];
	static int[] artefactXY = new int[2];

	public static void setGameField(int x, int y, int cellWidth, int cellHeight) {
		m_GameFieldOffsetX = x;
		m_GameFieldOffsetY = y;

		m_GameFieldCellW = cellWidth;
		m_GameFieldCellH = cellHeight;
	}

	int m_Vx = 0; // horizontal velocity

	// ------ FALLING ------
	int m_ScreenY = 0; // physic screen coord (current)
	int m_ScreenYCalc = 0; // physic + falling calculation
	int m_ScreenGroundY = 0; // fall to the requested coord

	// ------ MOVING ------
	int m_ScreenX = 0; // physic screen coord (current)
	int m_ScreenXCalc = 0; // physic + falling calculation
	int m_ScreenGroundX = 0; // fall to the requested coord
	int m_Vy = 0; // vertical velocity

	// fall
	boolean m_falling = false;
	short m_fallingDelay = 0;
	boolean m_falldown = false;
	void die() {
		m_die = true;
	}

	public void fall(int countDown) {
		fall(countDown, true);
	}

	// request to fall down
	public void fall(int countDown, boolean bounce) {
		m_falling = true;
		m_groundY = m_fieldY + countDown;
		// g*t^2/2 = dx = countDown * m_GameFieldCellH(pxs)
		m_ScreenGroundY = m_GameFieldOffsetY + (m_groundY - 1)
				* m_GameFieldCellH;
		// Calc fields are 16.16 fixed point; >> 16 gives pixels.
		m_ScreenYCalc = m_ScreenY << 16;
		m_ScreenXCalc = m_ScreenX << 16;
		// Gravity scales with distance, so landing time stays roughly fixed, e.g. 2 cells of 40 px
		// give 80 * 65536 / 500 = 10485 per ms.
		m_GravityVy = (countDown * m_GameFieldCellH * 0x10000) / 500;
		m_Vy = 0;
		if (bounce)
			m_bounceFrame = 2;
		// Indexed by column, so m_fieldX must stay below 20.
		soundPlayed[m_fieldX] = false;

	}

	// request to die with some animation
	boolean m_die = false;
	boolean m_survive = false;
	byte m_survive_type  = -1;
	boolean m_dead = false;

	boolean isNotActive() {
		// A negative m_type never counts as inactive.
		return m_type > -1 && (m_falling || m_die);
	}

	// up/down/left/right
	boolean m_move = false;
	public void move(byte dx, byte dy) {
		m_ScreenYCalc = m_ScreenY << 16;
		m_ScreenXCalc = m_ScreenX << 16;
		m_move = true;
		m_groundX = dx;
		int cellsX = dx - m_fieldX;
		m_groundY = dy;
		int cellsY = dy - m_fieldY;
		// Accelerations are signed; update clamps each axis by the sign.
		m_GravityVy = (cellsY * m_GameFieldCellH * 0x10000) / 500;
		m_GravityVx = (cellsX * m_GameFieldCellW * 0x10000) / 500;

		m_ScreenGroundY = m_GameFieldOffsetY + (m_groundY - 1)
				* m_GameFieldCellH;
		m_ScreenGroundX = m_GameFieldOffsetX + (m_groundX - 1)
				* m_GameFieldCellW;
	}

	public void setElement(byte type, int fieldX, int fieldY, byte state) {
		m_type = type;
		m_state = state;
		// position on the game field
		m_fieldX = fieldX;
		m_fieldY = fieldY;
		m_groundY = m_fieldY;
		m_groundX = m_fieldX;
		// artefact part index
		m_artefactPart = 0;
		// initial element parameters
		m_ScreenX = m_GameFieldOffsetX + (m_fieldX - 1) * m_GameFieldCellW;
		// Field cells are 1-based: column 1 sits at m_GameFieldOffsetX, row 1 at
		// m_GameFieldOffsetY.
		m_ScreenY = m_GameFieldOffsetY + (m_fieldY - 1) * m_GameFieldCellH;
		m_ScreenYCalc = m_ScreenY << 16;
		m_ScreenXCalc = m_ScreenX << 16;
		m_ScreenGroundY = m_ScreenY;
		m_ScreenGroundX = m_ScreenX;
		m_Vy = 0;
		m_Vx = 0;
	}

	// fall sound already played per column
	static boolean[] soundPlayed = new boolean[20];

	// update trajactories
	public boolean update(long dt) {
		m_animation = m_falling || m_die || m_falldown || m_move;
		if (m_falling && m_ScreenY < m_ScreenGroundY) {
			if (m_fallingDelay > 0) {
				// The delay counts down by dt before any falling starts.
				if (m_fallingDelay - dt > 0) {
					m_fallingDelay = (short) (m_fallingDelay - dt);
				} else {
					m_fallingDelay = 0;
				}
			} else {
				if (dt != 0 && !SimpleCanvas.showHint) {
					// fall sound
					if (!Boxal.isPlaying(6) && !soundPlayed[m_fieldX])
						SimpleCanvas.playSfx(6);
					soundPlayed[m_fieldX] = true;
					// movement
					m_ScreenYCalc += m_Vy;
					// acceleration
					m_Vy += m_GravityVy * dt;
					m_ScreenY = (m_ScreenYCalc) >> 16;
					// fall to the ground
					m_ScreenY = (m_ScreenY > m_ScreenGroundY ? m_ScreenGroundY
							: m_ScreenY);
					if (m_ScreenY == m_ScreenGroundY) {
						// With m_bounceFrame 2, the first landing lifts 1 px and kicks up by 8 *
						// gravity, the second only restarts falling, the third ends it.
						if (m_bounceFrame-- > 0) {
							m_ScreenY = m_ScreenGroundY - 1;
							m_ScreenYCalc = m_ScreenY << 16;
							m_Vy = -m_GravityVy * m_bounceFrame * 8;
						} else
							m_bounceFrame = 0;
					}
				} else {
					// With dt 0 or a hint shown, the element holds still and bouncing is
					// cancelled.
					m_bounceFrame = 0;
					m_Vy = Math.abs(m_Vy);
				}
			}

		} else {
			// final adjustment
			if (m_falling) {
				// The landing row is committed only here, once the ground is reached.
				m_ScreenY = m_ScreenGroundY;
				m_falldown = true;
				m_fieldY = m_groundY;
				m_Vy = 0;
				m_bounceFrame = 0;
			}
			m_falling = false;
		}

		if (m_move) {

			// Movement ends only when both axes hit their targets exactly, which the clamps below
			// ensure.
			if (m_ScreenY == m_ScreenGroundY && m_ScreenX == m_ScreenGroundX) {
				m_Vy = 0;
				m_Vx = 0;
				m_fieldY = m_groundY;
				m_fieldX = m_groundX;
				m_move = false;
			} else {

				// movement
				m_ScreenYCalc += m_Vy;
				m_ScreenXCalc += m_Vx;
				// acceleration
				m_Vy += m_GravityVy * dt;
				m_Vx += m_GravityVx * dt;
				m_ScreenY = m_ScreenYCalc >> 16;
				m_ScreenX = m_ScreenXCalc >> 16;
				if (m_GravityVx < 0) {
					m_ScreenX = (m_ScreenX < m_ScreenGroundX ? m_ScreenGroundX
							: m_ScreenX);
				} else if (m_GravityVx > 0) {
					m_ScreenX = (m_ScreenX > m_ScreenGroundX ? m_ScreenGroundX
							: m_ScreenX);
				}
				if (m_GravityVy < 0) {
					m_ScreenY = (m_ScreenY < m_ScreenGroundY ? m_ScreenGroundY
							: m_ScreenY);
				} else if (m_GravityVy > 0) {
					m_ScreenY = (m_ScreenY > m_ScreenGroundY ? m_ScreenGroundY
							: m_ScreenY);
				}
			}
		}

		if (m_die) {
			soundPlayed[m_fieldX] = false;
			// A positive state survives instead: 45 goes to 0 and others drop by 15, e.g. 60
			// becomes 45 with type 1, 30 becomes 15 with type 0.
			if (m_state > 0) {
				if (m_state >= 45)
					m_survive_type = 1;
				else 
					m_survive_type = 0;
				
				if (m_state == 45)
					m_state = 0;
				else 
					m_state -= 15;
				
				m_die = false;
				m_survive = true;
			} else {
				m_survive = false;
				// set up the death animation once
				if (!die_init) {
					// Types 3-7 sink 5 rows through move(); others fly toward artefactXY (type 2)
					// or poseidonXY.
					if (m_type > 2 && m_type <= 7) {
						//   move common objects
						move((byte) m_fieldX, (byte) (m_fieldY + 5));
					} else {
						die_frame = 0;
						m_ScreenXCalc = m_ScreenX << 16;
						m_ScreenYCalc = m_ScreenY << 16;

						// move specific
						if (m_type == 2) {
							// A tenth of the distance per step, so POSEIDON_FRAMES (10) steps
							// reach the target.
							m_Vx = (m_ScreenXCalc - (artefactXY[0] << 16)) / 10;
							m_Vy = (m_ScreenYCalc - (artefactXY[1] << 16)) / 10;
							gotoArtefact = true;
						} else {
							m_Vx = (m_ScreenXCalc - (poseidonXY[0] << 16)) / 10;
							m_Vy = (m_ScreenYCalc - (poseidonXY[1] << 16)) / 10;
						}
					}
					die_init = true;
				} else {// if die already inited
					if (m_type > 2 && m_type <= 7) {
						// just wait for movement complete
						if (!m_move) {
							m_die = false;
							m_dead = true;
							die_init = false;
						}
					} else {
						// make some little movements 
						if (gotoArtefact && die_frame < POSEIDON_FRAMES) {
							die_frame++;
							m_ScreenXCalc -= m_Vx;
							m_ScreenYCalc -= m_Vy;
							m_ScreenX = m_ScreenXCalc >> 16;
							m_ScreenY = m_ScreenYCalc >> 16;
						} else if (gotoPoseidon
								&& die_frame < POSEIDON_FRAMES) {
							die_frame++;
							m_ScreenXCalc -= m_Vx;
							m_ScreenYCalc -= m_Vy;
							m_ScreenX = m_ScreenXCalc >> 16;
							m_ScreenY = m_ScreenYCalc >> 16;
						} else if (die_frame < 4) {
							// Otherwise the element holds for 4 updates before being marked dead.
							die_frame++;
						} else {
							m_die = false;
							m_dead = true;
							die_init = false;
						}
					}
				}
			}
		} // die
		// Reflects the flags as they were at the start of this update.
		return m_animation;
	}

	boolean gotoArtefact = false;
	boolean gotoPoseidon = false;
	boolean die_init = false;
	byte die_frame = 0;

}
