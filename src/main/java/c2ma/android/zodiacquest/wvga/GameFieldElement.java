package c2ma.android.zodiacquest.wvga;

/**
 * This class represents single game field element with falling, moving
 * and dying animation.
 */
public class GameFieldElement {

    /**
     * Fly-to-target die steps; the speed is a tenth of the distance, so 10 steps reach the target.
     */
    static final int POSEIDON_FRAMES = 10;
    static int m_GameFieldOffsetX;
    static int m_GameFieldOffsetY;
    static int m_GameFieldCellW;
    static int m_GameFieldCellH;
    static int[] poseidonXY = new int[2];
    static int[] artefactXY = new int[2];
    /** Fall sound already played for a field column */
    static boolean[] soundPlayed = new boolean[20];
    /** Element is now animating or not
     */
    boolean m_animation = false;
    /** Element is now falling
     */
    boolean m_falling = false;
    /** Element fall state start delay
     */
    short m_fallingDelay = 0;
    /** Element just fall on the ground
     */
    boolean m_falldown = false;
    /** Element is dying
     */
    boolean m_die = false;
    /** Element just survived */
    boolean m_survive = false;
    /**
     * -1 until the element first survives; then 1 if m_state was at least 0x2d, else 0.
     */
    byte m_survive_type = -1;
    /** mark for dead element */
    boolean m_dead = false;
    /** Element is moving */
    boolean m_move = false;
    /** Element on the screen X position offset
     */
    int m_ScreenX;
    /** Element on the screen Y position offset
     */
    int m_ScreenY;
    /**
     * 16.16 fixed-point positions; the integer part is copied to m_ScreenX / m_ScreenY.
     */
    int m_ScreenXCalc;
    int m_ScreenYCalc;
    /** Element speed X
     */
    int m_Vx;
    /** Element speed Y
     */
    int m_Vy;
    /** Element gravity speed X 
     */
    int m_GravityVx;
    /** Element gravity speed Y
     */
    int m_GravityVy;
    /** Game field column of the element
     */
    int m_fieldX;
    /** Game field row of the element
     */
    int m_fieldY;
    /** Game field point X where element will go
     */
    int m_groundX;
    /** Game field point Y where element will go
     */
    int m_groundY;
    /** X position on the screen where element will go
     */
    int m_ScreenGroundX;
    /** Y position on the screen where element will go
     */
    int m_ScreenGroundY;
    /** Element type */
    byte m_type;
    /** Additional element state, lowered by 15 each time the element survives */
    byte m_state;
    /** Part of artefact */
    byte m_artefactPart;
    /** Remaining bounces when the element reaches the ground */
    int m_bounceFrame;
    /** Die animation has been initialised */
    boolean die_init = false;
    byte die_frame = 0;
    boolean gotoArtefact;
    boolean gotoPoseidon;

    /** Set rectangular game field area to place elements */
    public static void setGameField(int offsetX, int offsetY, int cellW, int cellH) {
        // Cells are 1-based: column 1 starts at offsetX. Call this before setElement.
        GameFieldElement.m_GameFieldOffsetX = offsetX;
        GameFieldElement.m_GameFieldOffsetY = offsetY;
        GameFieldElement.m_GameFieldCellW = cellW;
        GameFieldElement.m_GameFieldCellH = cellH;
    }

    /**
     * Only flags the element; update() runs the die or survive logic.
     */
    void die() {
        m_die = true;
    }

    public void fall(int FieldDX) {
        fall(FieldDX, true);
    }

    /** 
     * Proceed with element fall
     * @param FieldDX number of field cells to fall down
     * @param bounce element bounces when it reaches the ground
     * Note: Element will fall with simple physics law with uniform acceleration motion.
     */
    public void fall(int FieldDX, boolean bounce) {
        m_falling = true;
        m_groundY = m_fieldY + FieldDX;
        m_ScreenGroundY = (m_GameFieldOffsetY + ((m_groundY - 1) * m_GameFieldCellH));
        // Resyncs fixed point from the integer position and drops any old fraction.
        m_ScreenYCalc = m_ScreenY << 16;
        m_ScreenXCalc = m_ScreenX << 16;
        // Acceleration grows with fall distance, so short and long falls take about the same
        // number of updates.
        m_GravityVy = ((m_GameFieldCellH * FieldDX) << 16) / 500;
        m_Vy = 0;
        if (bounce) {
            // With bounce false, any bounce count already set is kept.
            m_bounceFrame = 2;
        }
        // Lets the fall sound play again for this column.
        soundPlayed[m_fieldX] = false;
    }

    boolean isNotActive() {
        // Only typed elements (m_type >= 0) that are falling or dying count.
        if ((m_type > -1 && (m_falling || m_die))) {
            return true;
        }
        return false;
    }

    public void move(byte fx, byte fy) {
        m_ScreenYCalc = m_ScreenY << 16;
        m_ScreenXCalc = m_ScreenX << 16;
        m_move = true;
        m_groundX = fx;
        int dx = m_groundX - m_fieldX;
        m_groundY = fy;
        // Signed accelerations: moving up or left gives negative values, which decide the clamp
        // direction in update().
        m_GravityVy = (((m_groundY - m_fieldY) * m_GameFieldCellH) << 16) / 500;
        m_GravityVx = ((dx * m_GameFieldCellW) << 16) / 500;
        m_ScreenGroundY = (m_GameFieldOffsetY + ((m_groundY - 1) * m_GameFieldCellH));
        m_ScreenGroundX = (m_GameFieldOffsetX + ((m_groundX - 1) * m_GameFieldCellW));
    }

    /**
     * Example: offsetX 20, cellW 48, fieldX 3 gives m_ScreenX 20 + 2 * 48 = 116.
     */
    public void setElement(byte type, int fieldX, int fieldY, byte state) {
        m_type = type;
        m_state = state;
        m_fieldX = fieldX;
        m_fieldY = fieldY;
        m_groundY = m_fieldY;
        m_groundX = m_fieldX;
        m_artefactPart = 0;
        m_ScreenX = (m_GameFieldOffsetX + ((m_fieldX - 1) * m_GameFieldCellW));
        m_ScreenY = (m_GameFieldOffsetY + ((m_fieldY - 1) * m_GameFieldCellH));
        m_ScreenYCalc = m_ScreenY << 16;
        m_ScreenXCalc = m_ScreenX << 16;
        m_ScreenGroundY = m_ScreenY;
        m_ScreenGroundX = m_ScreenX;
        m_Vy = 0;
        m_Vx = 0;
    }

    /**
     * Element physics emulation
     */
    public boolean update(long timeMillisDelta) {
        // Captured before the update, so the frame on which an animation ends still returns true.
        m_animation = (m_falling || m_die || m_falldown || m_move);
        if (m_falling) {
            if (m_ScreenY < m_ScreenGroundY) {//Element falling
                if (m_fallingDelay > 0) {
                    // Counts the delay down to zero before the element starts to move.
                    m_fallingDelay = (m_fallingDelay - timeMillisDelta > 0 ? (short) (m_fallingDelay - timeMillisDelta) : 0);
                } else {
                    // With no elapsed time or a hint shown, the element does not move, bounces are
                    // cancelled and it cannot move upward.
                    if (timeMillisDelta == 0 || SimpleCanvas.showHint) {
                        m_bounceFrame = 0;
                        m_Vy = Math.abs(m_Vy);
                    } else {
                        // At most one fall sound per column per fall; the flag is set even when
                        // sound 6 is already playing.
                        if (!Boxal.isPlaying(6) && !soundPlayed[m_fieldX]) {
                            SimpleCanvas.playSfx(6);
                        }
                        soundPlayed[m_fieldX] = true;
                        //physics: uniformly accelerated motion
                        m_ScreenYCalc += m_Vy;
                        m_Vy += m_GravityVy * timeMillisDelta;
                        m_ScreenY = (m_ScreenYCalc >> 16);
                        m_ScreenY = m_ScreenY > m_ScreenGroundY ? m_ScreenGroundY : m_ScreenY;
                        //simple bounce: small upward speed, weaker with each bounce
                        if (m_ScreenY == m_ScreenGroundY) {
                            // Starting from 2: the first landing bounces with -8 * gravity, the
                            // second lifts one pixel at zero speed, and the third settles.
                            if (m_bounceFrame-- > 0) {
                                // One pixel above ground keeps the element in the falling branch.
                                m_ScreenY = m_ScreenGroundY - 1;
                                m_ScreenYCalc = m_ScreenY << 16;
                                m_Vy = -m_GravityVy * m_bounceFrame * 8;
                            } else {
                                m_bounceFrame = 0;
                            }
                        }
                    }
                }
            } else {//Element just fall down, so mark it
                m_falling = false;
                m_ScreenY = m_ScreenGroundY;
                m_falldown = true;
                // Only on landing does the element take its new field row.
                m_fieldY = m_groundY;
                m_Vy = 0;
                m_bounceFrame = 0;
            }
        } else {
            m_falling = false;
        }
        if (m_move) {	//Element moving
            // The move ends only when both coordinates match exactly; the clamps below make sure
            // they get there.
            if (m_ScreenY == m_ScreenGroundY
                    && m_ScreenX == m_ScreenGroundX) {
                m_Vy = 0;
                m_Vx = 0;
                m_fieldY = m_groundY;
                m_fieldX = m_groundX;
                m_move = false;
            } else {
                //physics: uniformly accelerated motion
                m_ScreenYCalc += m_Vy;
                m_ScreenXCalc += m_Vx;
                m_Vy += m_GravityVy * timeMillisDelta;
                m_Vx += m_GravityVx * timeMillisDelta;
                m_ScreenY = (m_ScreenYCalc >> 16);
                m_ScreenX = (m_ScreenXCalc >> 16);
                // Clamps in the direction of travel so the element never overshoots its target.
                if (m_GravityVx < 0) {
                    m_ScreenX = m_ScreenX < m_ScreenGroundX ? m_ScreenGroundX : m_ScreenX;
                } else if (m_GravityVx > 0) {
                    m_ScreenX = m_ScreenX > m_ScreenGroundX ? m_ScreenGroundX : m_ScreenX;
                }
                if (m_GravityVy < 0) {
                    m_ScreenY = m_ScreenY < m_ScreenGroundY ? m_ScreenGroundY : m_ScreenY;
                } else if (m_GravityVy > 0) {
                    m_ScreenY = m_ScreenY > m_ScreenGroundY ? m_ScreenGroundY : m_ScreenY;
                }
            }
        }
        if (m_die) {
            soundPlayed[m_fieldX] = false;
            // Positive state absorbs the hit. Example: 60 becomes 45 (type 1), 45 becomes 0 (type
            // 1), 30 becomes 15 (type 0).
            if (m_state > 0) {
                if (m_state >= 0x2d) {
                    m_survive_type = 1;
                } else {
                    m_survive_type = 0;
                }
                if (m_state == 0x2d) {
                    m_state = 0;
                } else {
                    m_state -= 15;
                }
                m_die = false;
                m_survive = true;

            } else {
                m_survive = false;
                if (!die_init) {
                    // Types 3 to 7 drop five rows down through move(); the rest fly toward a
                    // screen target or just wait out their frames.
                    if (m_type > 2 && m_type <= 7) {
                        move((byte) m_fieldX, (byte) (m_fieldY + 5));
                    } else {
                        die_frame = 0;
                        m_ScreenXCalc = m_ScreenX << 16;
                        m_ScreenYCalc = m_ScreenY << 16;
                        if (m_type == 2) {
                            // A tenth of the distance, subtracted each step, lands on the target
                            // after POSEIDON_FRAMES steps.
                            m_Vx = (m_ScreenXCalc - (artefactXY[0] << 16)) / 10;
                            m_Vy = (m_ScreenYCalc - (artefactXY[1] << 16)) / 10;
                            gotoArtefact = true;
                        } else {
                            m_Vx = (m_ScreenXCalc - (poseidonXY[0] << 16)) / 10;
                            m_Vy = (m_ScreenYCalc - (poseidonXY[1] << 16)) / 10;
                        }
                    }
                    die_init = true;
                } else {
                    if (m_type > 2 && m_type <= 7) {
                        // A move-based death finishes when the move does.
                        if (!m_move) {
                            m_die = false;
                            m_dead = true;
                            die_init = false;
                        }
                    } else {
                        if (gotoArtefact && die_frame < POSEIDON_FRAMES) {
                            die_frame++;
                            m_ScreenXCalc -= m_Vx;
                            m_ScreenYCalc -= m_Vy;
                            m_ScreenX = m_ScreenXCalc >> 16;
                            m_ScreenY = m_ScreenYCalc >> 16;
                        } else if (gotoPoseidon && die_frame < POSEIDON_FRAMES) {
                            die_frame++;
                            m_ScreenXCalc -= m_Vx;
                            m_ScreenYCalc -= m_Vy;
                            m_ScreenX = m_ScreenXCalc >> 16;
                            m_ScreenY = m_ScreenYCalc >> 16;
                        } else if (die_frame < 4) {
                            die_frame++;
                        } else {
                            m_die = false;
                            m_dead = true;
                            // Cleared so a reused element runs its die setup again.
                            die_init = false;
                        }
                    }
                }
            }
        }
        return m_animation;
    }
}
