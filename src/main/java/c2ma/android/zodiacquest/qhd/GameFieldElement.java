/*
 * Animates one piece on a grid whose origin and cell size are static and shared by every element,
 * so setGameField must run before setElement, fall or move read them. Grid indices start at 1 and
 * map to pixels as offset plus (index-1) times cell size. Positions and speeds are kept in 16.16
 * fixed point in the Calc and velocity fields. Each update call advances, in order, a fall with
 * bounce, a move toward a target cell and a death or survival step, and returns whether any of
 * these was active when the call began.
 */
package c2ma.android.zodiacquest.qhd;

public class GameFieldElement {

    final static int POSEIDON_FRAMES = 10;

    int m_GravityVx, m_GravityVy, m_Vx, m_Vy;
    int m_ScreenYCalc, m_ScreenXCalc;
    int m_ScreenX, m_ScreenY, m_ScreenGroundX, m_ScreenGroundY;
    static int m_GameFieldOffsetX, m_GameFieldOffsetY;
    static int m_GameFieldCellW, m_GameFieldCellH;
    int m_groundX, m_groundY, m_fieldX, m_fieldY, m_bounceFrame;
    byte m_artefactPart;
    byte m_type;
    byte m_state;
    boolean m_animation = false, m_falling = false;
    short m_fallingDelay = 0;
    static int[] poseidonXY = new int[2], artefactXY = new int[2];
    boolean m_falldown = false, gotoArtefact, gotoPoseidon;
    boolean m_die = false, m_survive = false;
    byte m_survive_type = -1;
    boolean m_dead = false;
    boolean m_move = false;
    boolean die_init = false;
    byte die_frame = 0;

    public static void setGameField(int x, int y, int w, int h) {
        m_GameFieldOffsetX = x;
        m_GameFieldOffsetY = y;
        m_GameFieldCellW = w;
        m_GameFieldCellH = h;
    }

    void die() {
        m_die = true;
    }

    public void fall(int row) {
        fall(row, true);
    }

    public void fall(int row, boolean bounce) {
        m_falling = true;
        m_groundY = m_fieldY + row;
        m_ScreenGroundY = m_GameFieldOffsetY + ((m_groundY - 1) * m_GameFieldCellH);
        m_ScreenYCalc = m_ScreenY << 16;
        m_ScreenXCalc = m_ScreenX << 16;
        // Acceleration per millisecond grows with the drop so falls of any length take roughly the
        // same time; cell height 40 and row 2 give 40*2*65536/500 = 10485 in 16.16 units.
        m_GravityVy = (m_GameFieldCellH * row * 65536) / 500;
        m_Vy = 0;
        if (bounce)
            m_bounceFrame = 2;
        soundPlayed[m_fieldX] = false;
    }

    /**
     * One flag per column, indexed by m_fieldX, so each column plays the fall sound once until
     * fall or die clears its flag; 20 entries bound the column index.
     */
    static boolean[] soundPlayed = new boolean[20];

    /**
     * Types above -1 count as occupied; such a piece is busy while falling or dying.
     */
    boolean isNotActive() {
        return m_type > -1 && (m_falling || m_die);
    }

    public void move(byte col, byte row) {
        m_ScreenYCalc = m_ScreenY << 16;
        m_ScreenXCalc = m_ScreenX << 16;
        m_move = true;
        m_groundX = col;
        int dCol = m_groundX - m_fieldX;
        m_groundY = row;
        // Unlike fall, the row and column are absolute targets; acceleration on each axis scales
        // with its cell distance, so from rest both axes arrive together. Existing speeds are not
        // cleared here.
        m_GravityVy = (m_groundY - (int) m_fieldY) * (m_GameFieldCellH * 65536) / 500;
        m_GravityVx = dCol * (m_GameFieldCellW * 65536) / 500;
        m_ScreenGroundY = m_GameFieldOffsetY + ((m_groundY - 1) * m_GameFieldCellH);
        m_ScreenGroundX = m_GameFieldOffsetX + ((m_groundX - 1) * m_GameFieldCellW);

    }

    /**
     * hp goes to m_state, the value die consumes; the given cell becomes both the field and ground
     * cell, and speeds start at zero.
     */
    public void setElement(byte type, int col, int row, byte hp) {
        m_type = type;
        m_state = hp;
        m_fieldX = col;
        m_fieldY = row;
        m_groundY = m_fieldY;
        m_groundX = m_fieldX;
        m_artefactPart = 0;
        m_ScreenX = m_GameFieldOffsetX + ((m_fieldX - 1) * m_GameFieldCellW);
        m_ScreenY = m_GameFieldOffsetY + ((m_fieldY - 1) * m_GameFieldCellH);
        m_ScreenYCalc = m_ScreenY << 16;
        m_ScreenXCalc = m_ScreenX << 16;
        m_ScreenGroundY = m_ScreenY;
        m_ScreenGroundX = m_ScreenX;
        m_Vy = 0;
        m_Vx = 0;
    }

    public boolean update(long elapsed) {
        // Flags are read before this call changes them, so the call that ends an animation still
        // returns true.
        m_animation = m_falling || m_die || m_falldown || m_move;
        if (m_falling && m_ScreenY < m_ScreenGroundY) {
            // A pending delay only counts down by the elapsed time; motion starts on a later call.
            if (m_fallingDelay > 0) {
                m_fallingDelay = (short) (m_fallingDelay - elapsed > 0 ? m_fallingDelay - elapsed : 0);
            } else if (elapsed != 0 && !SimpleCanvas.showHint) {
                // Sound 6 starts only if it is not already playing and this column has not played
                // it yet.
                if (!Boxal.isPlaying(6))
                    if (!soundPlayed[m_fieldX]) {
                        SimpleCanvas.playSfx(6);
                    }
                soundPlayed[m_fieldX] = true;
                m_ScreenYCalc += m_Vy;
                m_Vy += (m_GravityVy * elapsed);
                m_ScreenY = m_ScreenYCalc >> 16;
                m_ScreenY = m_ScreenY > (m_ScreenGroundY) ? m_ScreenGroundY : m_ScreenY;

                if (m_ScreenY == m_ScreenGroundY) {
                    // Post-decrement: the test sees 2 and then 1, while the rebound speed uses the
                    // reduced count.
                    if (m_bounceFrame-- > 0) {
                        m_ScreenY = m_ScreenGroundY - 1;
                        m_ScreenYCalc = m_ScreenY << 16;
                        m_Vy = (-m_GravityVy) * m_bounceFrame * 8;
                    } else
                        m_bounceFrame = 0;
                }
            } else {
                // While no time passes or a hint is showing, the bounce is dropped and the speed
                // turned downward so the piece cannot rise when play resumes.
                m_bounceFrame = 0;
                m_Vy = Math.abs(m_Vy);
            }
        } else {
            // Reaching ground snaps to it, adopts the ground row as the field row and raises
            // m_falldown.
            if (m_falling) {
                m_ScreenY = m_ScreenGroundY;
                m_falldown = true;
                m_fieldY = m_groundY;
                m_Vy = 0;
                m_bounceFrame = 0;
            }
            m_falling = false;

        }

        if (m_move) {
            if (m_ScreenY == m_ScreenGroundY && m_ScreenX == m_ScreenGroundX) {
                m_Vy = 0;
                m_Vx = 0;
                m_fieldY = m_groundY;
                m_fieldX = m_groundX;
                m_move = false;
            } else {
                m_ScreenYCalc += m_Vy;
                m_ScreenXCalc += m_Vx;
                m_Vy += (m_GravityVy * elapsed);
                m_Vx += (m_GravityVx * elapsed);
                m_ScreenY = m_ScreenYCalc >> 16;
                m_ScreenX = m_ScreenXCalc >> 16;

                // Each axis is clamped at its target on the side it accelerates toward, so the
                // equality test above can succeed; an axis with zero acceleration is not clamped.
                if (m_GravityVx < 0) {
                    m_ScreenX = m_ScreenX < (m_ScreenGroundX) ? m_ScreenGroundX : m_ScreenX;
                } else if (m_GravityVx > 0) {
                    m_ScreenX = m_ScreenX > (m_ScreenGroundX) ? m_ScreenGroundX : m_ScreenX;
                }
                if (m_GravityVy < 0) {
                    m_ScreenY = m_ScreenY < (m_ScreenGroundY) ? m_ScreenGroundY : m_ScreenY;
                } else if (m_GravityVy > 0) {
                    m_ScreenY = m_ScreenY > (m_ScreenGroundY) ? m_ScreenGroundY : m_ScreenY;
                }
            }
        }

        if (m_die) {
            soundPlayed[m_fieldX] = false;
            // m_state acts as hit points: 60 becomes 45 with survive type 1, 45 becomes 0 with
            // type 1, 30 becomes 15 with type 0; a later die at 0 starts the death path.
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

                if (!die_init) {

                    // Types 3 to 7 sink five rows through move, which starts on the next call;
                    // other types work out a per-frame step toward a target point.
                    if (m_type > 2 && m_type <= 7) {
                        move((byte) m_fieldX, (byte) (m_fieldY + 5));
                    } else {
                        die_frame = 0;
                        m_ScreenXCalc = m_ScreenX << 16;
                        m_ScreenYCalc = m_ScreenY << 16;

                        if (m_type == 2) {
                            // Steps are current position minus target in 16.16 and are subtracted
                            // each frame, so ten frames reach the target within rounding.
                            m_Vx = (m_ScreenXCalc - (artefactXY[0] << 16)) / POSEIDON_FRAMES;
                            m_Vy = (m_ScreenYCalc - (artefactXY[1] << 16)) / POSEIDON_FRAMES;
                            gotoArtefact = true;
                        } else {
                            m_Vx = (m_ScreenXCalc - (poseidonXY[0] << 16)) / POSEIDON_FRAMES;
                            m_Vy = (m_ScreenYCalc - (poseidonXY[1] << 16)) / POSEIDON_FRAMES;
                        }

                    }

                    die_init = true;

                } else {
                    // Types 3 to 7 finish once their move ends; other pieces fly for up to ten
                    // frames while a goto flag is set, otherwise idle four frames, and are then
                    // marked dead.
                    if (m_type > 2 && m_type <= 7) {
                        if (!m_move) {
                            m_die = false;
                            m_dead = true;
                            die_init = false;
                        }

                    } else if (gotoArtefact && die_frame < 10) {
                        die_frame++;

                        m_ScreenXCalc -= m_Vx;
                        m_ScreenYCalc -= m_Vy;

                        m_ScreenX = m_ScreenXCalc >> 16;
                        m_ScreenY = m_ScreenYCalc >> 16;

                    } else if (gotoPoseidon && die_frame < 10) {
                        die_frame++;

                        m_ScreenXCalc -= m_Vx;
                        m_ScreenYCalc -= m_Vy;

                        m_ScreenX = m_ScreenXCalc >> 16;
                        m_ScreenY = m_ScreenYCalc >> 16;

                    } else if (die_frame < 4) {
                        die_frame++;

                    } else {
                        // die_init is cleared so a later die sets up again; gotoArtefact stays
                        // set.
                        m_die = false;
                        m_dead = true;
                        die_init = false;
                    }
                }

            }

        }

        return m_animation;
    }
}
