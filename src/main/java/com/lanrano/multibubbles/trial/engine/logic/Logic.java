package com.lanrano.multibubbles.trial.engine.logic;

import android.os.Handler;
import android.os.Message;

import com.lanrano.multibubbles.trial.engine.Core;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Holds the board as a flat array, bottom row first (position = row * cols + col, row 0 at the
 * bottom). It applies moves, records every step in the state list so the game can be replayed, and
 * reports each change to Core. field[pos][0] is the sphere kind (-1 for an empty cell);
 * field[pos][1] is the special kind (0 for none). Every per-position array is sized 140, so cols *
 * rows must not exceed 140.
 */
public class Logic {

    /**
     * Spheres action types.
     */
    public static final int             ACTION_DELETE           = 0;
    public static final int             ACTION_CHANGE_POS       = 1;
    public static final int             ACTION_ADD              = 2;
    public static final int             ACTION_ADD_APPEAR       = 3;
    public static final int             ACTION_DELETE_MOVE      = 4;

    /**
     * Bonus types.
     */
    public static final int             BONUS_TYPE_1            = 1; // 1+ consecutive moves with 5+ points
    public static final int             BONUS_TYPE_2            = 2; // 2(or more) consecutive moves of type 1
    public static final int             MIN_BONUS_STATE         = 2; // the minimum number for bonus type 2

    /**
     * Game over reason.
     */
    public static final int             GAME_OVER_REASON_STANDARD = -1;
    public static final int             GAME_OVER_REASON_TIME     = -2;

    /**
     * These step markers sit above every board position (at most 139), so replay can tell them
     * apart from recorded clicks.
     */
    private static final int            STATE_ROTATION          = 200;
    private static final int            STATE_UNDO              = 201;
    private static final int            TIMESHIFTER_TIMER_START = 15;
    private static final int            MIN_POINTS_BONUS        = 5; // the minimum number of the bonus sequence
    private static final int            BONUS_POINTS_PER_STATE  = 7; // the progressive points on bonus type 2

    private Core                        core                    = null;
    private ArrayList<Long>             state                   = null;
    private Generator                   gen                     = null;
    private boolean                     gameBoardEmpty          = false; // if the game board is empty at first
    private boolean                     oldGameBoardEmpty       = false;
    private int                         initialSpheres          = 0;
    private int                         totalSpheres            = 0;
    private int                         rows                    = 0;
    private int                         cols                    = 0;
    private int[][]                     field                   = null;
    private int[]                       lastSelection           = null; // array index = pos
    private int[][]                     lastSelectionList       = null; // array index = counter
    private int                         tmpSelectionLen         = 0;
    private int                         lastSelectionPoints     = 0;
    private int[][]                     oldSelection            = null;
    private int                         oldSelectionLen         = 0;
    private long                        oldSeed                 = 0;
    private int                         oldGenLen               = 0;
    private int                         type                    = 0;
    private boolean                     rotation                = false;
    private boolean                     oldRotation             = false;
    private int                         bonusState              = 0; // how many moves with bonus sequences
    private Timer                       timeShifterTimer        = null;
    private int                         timeShifterTime         = 0; // the seconds of the timer for timeshifter
    private int                         megaBonusCount          = 0; // the total number of megabonuses in the game
    private int                         gameOverReason          = 0; // the reason of game over
    private int                         lastBonusType           = 0; // the bonus type of last move
    private int                         lastBonusPoints         = 0; // the bonus points of last move (if bonus type 2)
    private int                         lastBonusCount          = 0; // the total number of megabonuses of last move (if bonus type 2)
    private boolean                     timeShifterStateSaved   = false; // if the timeshifter time is already appended to the state
    private boolean                     inStateRestoration      = false; // prevent state overwrite while the state is restored in init

    /**
     * Tells if the system should build the initial game board.
     * @param gameBoardEmpty: if the game board is empty at start
     * @param core: the core instance
     * @param state: the game state from where to restore the game
     * @param boardState: custom changes applied to the initial board
     * @param cols: the number of columns
     * @param rows: the number of rows
     * @param maxType: the maximum number of different spheres in the generator
     * @param maxSpheres: the maximum number of spheres in the generator
     * @param rotation: if the game board should be rotated or not
     * @throws Exception: wrong data
     */
    public void initLogic(boolean gameBoardEmpty, Core core, ArrayList<Long> state, ArrayList<int[]> boardState, int cols, int rows, int maxType, int maxSpheres, boolean rotation) throws Exception {

        this.gameBoardEmpty = gameBoardEmpty;
        this.core = core;
        this.state = state;
        this.cols = cols;
        this.rows = rows;
        this.rotation = rotation;
        this.oldRotation = false;
        this.timeShifterTime = 0;
        this.timeShifterStateSaved = false;
        this.inStateRestoration = false;

        // initialize the generator
        type = state.get(0).intValue();
        long seed = state.get(1).longValue();
        gen = new Generator(seed, (maxType + 1));

        // if initial seed was 0, update the state with the current seed
        if (seed == 0)
            state.set(1, new Long(gen.getSeed()));

        // build the initial field
        int cnt = cols * rows;
        // A preset-empty board starts at 0 spheres; the preset changes below adjust this count.
        totalSpheres = (gameBoardEmpty) ? 0 : cnt;
        field = new int[cnt][2];
        initLastSelection(null);
        for (int x = 0; x < cnt; x ++) {
            if (gameBoardEmpty) {
                field[x][0] = -1;
            } else {
                field[x][0] = gen.get();
            }
        }

        // if there is any custom board state provided
        if (boardState != null) {
            cnt = boardState.size();
            int[] change;
            for (int x = 0; x < cnt; x ++) {
                change = boardState.get(x);
                // Each preset entry is {action, position, kind}. CHANGE_POS places a kind with no
                // special flag, counting the cell if it was empty. ADD_APPEAR overwrites the kind
                // only. ADD empties the cell. DELETE_MOVE marks the sphere as special kind 4.
                switch (change[0]) {
                    case ACTION_CHANGE_POS:
                        if (field[change[1]][0] == -1)
                            totalSpheres ++;
                        field[change[1]][0] = change[2];
                        field[change[1]][1] = 0;
                        break;
                    case ACTION_ADD_APPEAR:
                        field[change[1]][0] = change[2];
                        break;
                    case ACTION_ADD:
                        if (field[change[1]][0] != -1) {
                            field[change[1]][0] = -1;
                            field[change[1]][1] = 0;
                            totalSpheres --;
                        }
                        break;
                    case ACTION_DELETE_MOVE:
                        field[change[1]][1] = 4;
                        core.onLogicAddSpecialSphere(change[1], field[change[1]][0], 4);
                        break;
                }
            }
        }

        // set initial spheres
        initialSpheres = totalSpheres;

        // set the max number of spheres for the generator
        gen.setLength(maxSpheres);

        // replay the steps of the state
        if (state.size() > 2) {
            // While this flag is set, the replayed steps are not appended to the state again, and
            // most board notifications are skipped.
            inStateRestoration = true;
            cnt = state.size();
            for (int x = 2; x < cnt; x ++) {
                Long c = state.get(x);
                switch (c.intValue()) {
                    case STATE_ROTATION:
                        rotate();
                        break;
                    case STATE_UNDO:
                        undo();
                        break;
                    default:
                        // Recover the timeshifter time
                        if (type == 6 && x == (cnt - 1)) {
                            // The stored value is raised by one to offset the first timer tick,
                            // which is scheduled with no delay. A stored 0 leaves the time at 0,
                            // so the default start time applies below.
                            timeShifterTime = ((c.intValue() > 0) ? c.intValue() + 1 : 0);
                            // The time entry is dropped so the state holds only steps again;
                            // getState() appends it again when the state is saved. It is always
                            // the last entry, so the loop ends right after the removal.
                            state.remove(x);
                        }
                        // With the rest of values, make moves on the game board
                        else {
                            // Replay must use doMark false, because only that path skips recording
                            // the step a second time.
                            posClicked(c.intValue(), false);
                        }
                        break;
                }
            }
            inStateRestoration = false;
        }

       // send the building field to the game
       core.onLogicFieldBuild(field, cols, rows, this.rotation);

       // update moves count
       updateMovesCount();

       // allow the game board to update the field spheres
       setFocusables();

       // set the timeshifter time
       if (type == 6) {
           // A fresh timeshifter game starts at 15 seconds; a restored game keeps its saved time.
           timeShifterTime = ((timeShifterTime == 0) ? TIMESHIFTER_TIMER_START : timeShifterTime);
           core.onLogicTimeChanged(timeShifterTime);
       }

       // A bonus earned during replay is cleared so it is not announced again.
       lastBonusType = 0;
    }

    /**
     * Tells if the game is resumed.
     */
    public void resume() {
        if (type == 6) {
            // The extra second offsets the tick that fires as soon as the timer is restarted.
            timeShifterTime ++;
            initTimeShifterTimer();
            if (timeShifterStateSaved) {
                timeShifterStateSaved = false;
                // Drops the time entry that getState() appended, so new steps are not recorded
                // after it.
                state.remove(state.size() - 1);
            }
        }
    }

    /**
     * Tells if the game is put on pause.
     */
    public void pause() {
        if (type == 6) {
            releaseTimeShifterTimer();
        }
    }

    /**
     * Tells if the game is finished.
     */
    public void release() {
        releaseTimeShifterTimer();
        // With core cleared, onTimerTarget() stops counting down, since it no longer reaches Core.
        core = null;
    }

    public void start() {
        if (type == 6) {
            initTimeShifterTimer();
        }
    }

    /**
     * Tells if user clicked on a sphere.
     * @param pos: the position to look into the grid
     * @param doMark: if must mark the spheres or pick them
     * @throws Exception: wrong position
     */
    public void posClicked(int pos, boolean doMark) throws Exception {

        // Must be a real position and not empty
        if (pos < 0 || pos >= field.length || field[pos][0] == -1) {
            // An empty cell (-1) cannot start a group.
            throw new Exception("Wrong position");
        }

        // if the user clicked on a marked group and wants to pick the spheres
        else if (doMark) {
            // user approved the selected group
            if (lastSelectionPoints > 0 && lastSelection[pos] != -1) {
                // A second click inside the marked group commits the move. The recorded position
                // is entry 0 of the list, which is the cell the group was marked from, so
                // replaying it with posClicked rebuilds the same group.
                fieldUpdate();

                // save this move in state holder
                state.add(new Long(lastSelectionList[0][1]));
                updateMovesCount();

                // allow the game board to update
                core.onLogicFieldUpdate(lastSelectionList, tmpSelectionLen);

                // and check if it is game over
                if (!checkGameOver()) {

                    // if the player get a bonus, send the bonus message
                    if (lastBonusType > 0) {
                        core.onLogicHasBonus(lastBonusType, lastBonusPoints, lastBonusCount);
                        lastBonusType = 0;
                    }

                    // allow the game board to relocate the spheres
                    setFocusables();
                }
            }

            // user selected another group
            else if (createSelection(pos)) {
                // A click outside the marked group, on a group of at least 2, replaces the marked
                // group.
                core.onLogicFieldMark(lastSelection, lastSelectionList, lastSelectionPoints);
            }
        }

        // if the user picks up the spheres from the first move
        else if (createSelection(pos)) {
            fieldUpdate();

            // save this move in state holder
            if (!inStateRestoration) {
                state.add(new Long(lastSelectionList[0][1]));
                updateMovesCount();

                // allow the game board to update
                core.onLogicFieldUpdate(lastSelectionList, tmpSelectionLen);
            }

            // and check if it is game over
            if (!checkGameOver() && !inStateRestoration) {

                // if the player get a bonus, send the bonus message
                if (lastBonusType > 0) {
                    core.onLogicHasBonus(lastBonusType, lastBonusPoints, lastBonusCount);
                    lastBonusType = 0;
                }

                // allow the game board to relocate the spheres
                setFocusables();
            }
        }
    }

    /**
     * Tells to deselect the current group.
     */
    public void removeSelection() {
        // With 0 points, the next click inside the old group marks it again instead of committing
        // it.
        lastSelectionPoints = 0;
        core.onLogicClearSelection();
    }

    /**
     * Rotates the game board by 180 degrees.
     */
    public void rotate() {

        // init the rotation control
        rotation = !rotation;

        // make the rotation
        tmpSelectionLen = 0;
        // Each row is {action, from, to, kind, extra, special}. At most one entry per sphere, so
        // 140 entries are enough.
        lastSelectionList = new int[140][6]; // index 0: type (0-delete, 1-change/move, 2-add, 3-add appear)
        int movePos;

        // get the moves list
        for (int col = 0; col < cols; col ++) {

            // rotate the column
            movePos = 0;
            // Reads each column from the top down and stacks its spheres from the bottom of the
            // mirrored column. With cols = 10, the top sphere of column 0 lands at the bottom of
            // column 9.
            for (int row = rows - 1; row >= 0; row --) {
                int pos = (row * cols) + col;
                if (field[pos][0] != -1) {
                    int newCol = cols - 1 - col;
                    int newPos = (movePos * cols) + newCol;
                    lastSelectionList[tmpSelectionLen][0] = Logic.ACTION_CHANGE_POS;
                    lastSelectionList[tmpSelectionLen][1] = pos;
                    lastSelectionList[tmpSelectionLen][2] = newPos;
                    lastSelectionList[tmpSelectionLen][3] = field[pos][0];
                    lastSelectionList[tmpSelectionLen][4] = 0;
                    lastSelectionList[tmpSelectionLen][5] = field[pos][1];
                    tmpSelectionLen ++;

                    // Sources are cleared while the moves are collected, and destinations are
                    // written only afterwards, so no write can overwrite a sphere that has not
                    // been read yet.
                    field[pos][0] = -1;
                    field[pos][1] = 0;

                    movePos ++;
                }
            }
        }

        // update the field into the logic
        initLastSelection(null);
        for (int x = 0; x < tmpSelectionLen; x ++) {
            field[lastSelectionList[x][2]][0] = lastSelectionList[x][3];
            field[lastSelectionList[x][2]][1] = lastSelectionList[x][5];
            // Maps each destination to its entry, so moveCols and shiftCols update that entry
            // instead of adding a second move for the same sphere.
            lastSelection[lastSelectionList[x][2]] = x;
        }
        moveCols(lastSelection);
        shiftCols(lastSelection);

        // save the state
        oldSelection = lastSelectionList;
        // A non-zero oldSeed together with oldSelectionLen is what canUndo() checks, so a rotation
        // can be undone like a move.
        oldSeed = gen.getSeed();
        oldGenLen = gen.getLength();
        oldGameBoardEmpty = gameBoardEmpty;
        oldRotation = true;
        oldSelectionLen = tmpSelectionLen;

        // reset the selection
        initLastSelection(null);

        // update state holder with the special rotation step
        if (!inStateRestoration) {
            state.add(new Long(STATE_ROTATION));
            updateMovesCount();

            // do also the rotation into game board
            core.onLogicFieldRotate(lastSelectionList, tmpSelectionLen, rotation);
        }

        // and check if is game over
        if (!checkGameOver() && !inStateRestoration) {

            // allow the game board to relocate the spheres
            setFocusables();
        }
    }

    public ArrayList<Long> getState() {
        // The timer value is appended only once per save; resume() removes it again.
        if (type == 6 && !timeShifterStateSaved) {
            state.add(new Long(timeShifterTime));
            timeShifterStateSaved = true;
        }
        return state;
    }

    public boolean canUndo() {
        // Undo is never offered in type 6. oldSeed is cleared after an undo, so only one step can
        // be undone.
        if (type != 6 && oldSeed > 0 && oldSelectionLen > 0)
            return true;
        else
            return false;
    }

    public void undo() {

        if (!canUndo()) return;

        // restore seed
        gen.setSeed(oldSeed);

        // restore if the game board was empty at start
        gameBoardEmpty = oldGameBoardEmpty;

        // restore the field
        int[][] newSelection = new int[140][6];
        // newPoints counts removed spheres as negatives, so it can be passed straight to
        // onLogicUpdateScore to take the points back.
        int newPoints = 0;
        int deletedNum = 0;
        for (int x = 0; x < oldSelectionLen; x ++) {
            // Inverts each recorded action. A deletion becomes an ADD_APPEAR at the same position
            // with the same kind and special flag. A move swaps from and to, taking the kind from
            // where the sphere now sits. An added sphere becomes a DELETE_MOVE back to its entry
            // position.
            switch (oldSelection[x][0]) {
                case ACTION_DELETE:
                    newSelection[x][0] = ACTION_ADD_APPEAR;
                    newSelection[x][1] = oldSelection[x][1];
                    newSelection[x][2] = oldSelection[x][2];
                    newSelection[x][5] = oldSelection[x][5];
                    newPoints --;
                    break;
                case ACTION_CHANGE_POS:
                    newSelection[x][0] = ACTION_CHANGE_POS;
                    newSelection[x][1] = oldSelection[x][2];
                    newSelection[x][2] = oldSelection[x][1];
                    newSelection[x][3] = field[oldSelection[x][2]][0]; // get the sphere type from the field
                    newSelection[x][5] = field[oldSelection[x][2]][1];
                    // The first pass only clears the current cells, so the second pass can restore
                    // spheres without a later clear wiping one that was just put back.
                    field[oldSelection[x][2]][0] = -1;
                    field[oldSelection[x][2]][1] = 0;
                    break;
                case ACTION_ADD:
                    newSelection[x][0] = ACTION_DELETE_MOVE;
                    newSelection[x][1] = oldSelection[x][2];
                    newSelection[x][2] = oldSelection[x][1];
                    newSelection[x][3] = oldSelection[x][4];
                    field[oldSelection[x][2]][0] = -1;
                    field[oldSelection[x][2]][1] = 0;
                    deletedNum ++;
                    break;
            }
        }
        for (int x = 0; x < oldSelectionLen; x ++) {
            switch (newSelection[x][0]) {
                case ACTION_CHANGE_POS:
                    field[newSelection[x][2]][0] = newSelection[x][3];
                    field[newSelection[x][2]][1] = newSelection[x][5];
                    break;
                case ACTION_ADD_APPEAR:
                    field[newSelection[x][1]][0] = newSelection[x][2];
                    field[newSelection[x][1]][1] = newSelection[x][5];
                    if (newSelection[x][5] > 0) {
                        core.onLogicAddSpecialSphere(newSelection[x][1], newSelection[x][2], newSelection[x][5]);
                    }
                    break;
            }
        }
        // Allows only one level of undo.
        oldSeed = 0;
        // Example: undoing a move that removed 5 spheres and added 3 gives newPoints = -5 and
        // deletedNum = 3, so totalSpheres rises by 2.
        totalSpheres += (newPoints * -1);
        totalSpheres -= deletedNum;

        // reset last selection
        lastSelectionPoints = 0;

        // restore the genSeq len
        if (oldGenLen > 0) {
            // Only these types draw new spheres during a move, so only they need the generator
            // length restored.
            switch (type) {
                case 2:
                case 3:
                case 5:
                case 6:
                    gen.setLength(oldGenLen);
                    break;
            }
        }

        // finally update the game view
        if (oldRotation) {

            // just rotate back the board
            rotation = !rotation;
            // Undoing a rotation only flips the flag back; the score and bonus state stay
            // unchanged.
            if (!inStateRestoration) {

                // update state
                state.add(new Long(STATE_UNDO));
                updateMovesCount();

                core.onLogicFieldRotate(newSelection, oldSelectionLen, rotation);
                setFocusables();
            }
        } else {
            core.onLogicUpdateScore(newPoints);

            // if needed, reset the bonus state and decrease points
            if ((newPoints * -1) >= MIN_POINTS_BONUS) {
                // Reverses the bonus the undone move earned. Example: at bonusState 3 the move
                // paid 7 + (3 - 2) = 8 extra points, which are subtracted here.
                if (bonusState >= MIN_BONUS_STATE) {
                    megaBonusCount --; // reset also the mega bonus count
                    core.onLogicUpdateScore(getBonusPoints(bonusState) * -1);
                }
                bonusState --;
            }

            if (!inStateRestoration) {

                // update state
                state.add(new Long(STATE_UNDO));
                updateMovesCount();

                core.onLogicFieldUpdate(newSelection, oldSelectionLen);
                setFocusables();
            }
        }

        oldSelectionLen = 0;

        // notify the core that the undo is complete
        core.onLogicUndoComplete();

        // and check if it is game over
        checkGameOver();
    }

    public void onTimerTarget() {
        if (core != null) {
            // Guarded so that ticks arriving after release() do nothing.
            timeShifterTime --;
            core.onLogicTimeChanged(timeShifterTime);
        }

        // clock end
        if (timeShifterTime == 0 && timeShifterTimer != null) {
            // Reaching 0 ends the game as a timeout, separate from the no-moves check.
            releaseTimeShifterTimer();
            gameOverReason = GAME_OVER_REASON_TIME;
            core.onLogicGameOver();
        }
    }

    public int getInitialSpheres() {
        return initialSpheres;
    }

    public int getRemainingSpheres() {
        return totalSpheres;
    }

    public int getMovesCount() {
        // Counts every step after type and seed, rotations and undos included.
        return state.size() - 2;
    }

    public int getMegaBonusCount() {
        return megaBonusCount;
    }

    public int getGameOverReason() {
        return gameOverReason;
    }

    /**
     * Checks if the user pointed a group of spheres.
     * @param pos: the position into the grid to check
     * @return: TRUE if a new selection was made, false if not
     */
    private boolean createSelection(int pos) {
        // Built in local arrays, so a click on a single sphere leaves the current group and its
        // list untouched.
        int[] tmpSelection = new int[140];
        int[][] tmpSelectionList = new int[140][6]; // index 0: type (0-delete, 1-change/move, 2-add, 3-add appear)
        initLastSelection(tmpSelection);
        int points = checkPos(pos, tmpSelection, tmpSelectionList, 0);
        // A group needs at least 2 spheres to be removable.
        if (points >= 2) {
            lastSelectionPoints = points;
            lastSelection = tmpSelection;
            lastSelectionList = tmpSelectionList;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects the group of connected spheres of the same type as the sphere at the given position.
     * @param pos: the position to check related the current user pointed group
     * @param selection: the list of positions in order, -1 means not marked, any number means marked
     * @param selectionList: the list of deletions
     * @param points: the points generated by the already processed positions
     * @return: the given points plus the spheres found from the current position
     */
    private int checkPos(int pos, int[] selection, int[][] selectionList, int points) {

        // Depth-first flood fill. A position that is already marked adds nothing, so each sphere
        // is counted once, and entry 0 of the list is always the starting position.
        if (selection[pos] == -1) {
            int sphereType = field[pos][0];
            selection[pos] = pos;
            if (selectionList != null) {
                selectionList[points][0] = Logic.ACTION_DELETE;
                selectionList[points][1] = pos;
                selectionList[points][2] = sphereType;
                selectionList[points][5] = field[pos][1];
            }
            points ++;

            // Row and column are 1-based. With cols = 10, position 10 gives row 2, col 1.
            int row = getRow(pos);
            int col = getCol(pos, row);
            int newPos;

            // check right
            newPos = pos + 1;
            // col < cols keeps pos + 1 in the same row, and col > 1 does the same for pos - 1. row
            // > 1 and row < rows keep pos - cols and pos + cols inside the board.
            if (col < cols && field[newPos][0] != -1 && selection[newPos] == -1 && sphereType == field[newPos][0]) {
                points = checkPos(newPos, selection, selectionList, points);
            }

            // check left
            newPos = pos - 1;
            if (col > 1 && field[newPos][0] != -1 && selection[newPos] == -1 && sphereType == field[newPos][0]) {
                points = checkPos(newPos, selection, selectionList, points);
            }

            // check bottom
            newPos = pos - cols;
            if (row > 1 && field[newPos][0] != -1 && selection[newPos] == -1 && sphereType == field[newPos][0]) {
                points = checkPos(newPos, selection, selectionList, points);
            }

            // check top
            newPos = pos + cols;
            if (row < rows && field[newPos][0] != -1 && selection[newPos] == -1 && sphereType == field[newPos][0]) {
                points = checkPos(newPos, selection, selectionList, points);
            }
        }

        return points;
    }

    /**
     * Performs the required spheres deletion and moves for the marked group.
     */
    private void fieldUpdate() {
        initLastSelection(null);

        // save current seed, genSeq len and board status
        oldSeed = gen.getSeed();
        // The seed, generator length and empty-board flag are saved before any new sphere is
        // drawn, so undo() can restore the generator exactly.
        oldGenLen = gen.getLength();
        oldGameBoardEmpty = gameBoardEmpty;

        // delete the selected spheres
        int cnt = lastSelectionPoints;
        tmpSelectionLen = lastSelectionPoints;
        totalSpheres -= cnt;
        int lastPos;
        int pos;
        int col;
        int movePos;
        int newPos;
        int newType;
        int addPos;
        // Holds one 0-based index per touched column, so it assumes at most 10 columns.
        int[] list = new int[10];
        int listIndex = 0;
        for (int x = 0; x < cnt; x ++) {
            pos = lastSelectionList[x][1];

            // if it is a special sphere,
            // allow the game board to remove the special effect
            if (field[pos][1] > 0) {
                core.onLogicDeleteSpecialSphere(pos, field[pos][0], field[pos][1]);
            }

            field[pos][0] = -1;
            field[pos][1] = 0;
            if (!gameBoardEmpty) {
                // getCol is 1-based. Until the reset below, lastSelection serves as a per-column
                // "already listed" flag, and the 0-based index goes into the list.
                col = getCol(pos, getRow(pos));
                if (lastSelection[col] == -1) {
                    lastSelection[col] = 1;
                    list[listIndex] = col - 1;
                    listIndex ++;
                }
            }
        }

        // if the game board is empty
        if (gameBoardEmpty) {
            // On a preset-empty board, the first move treats every column as touched, then
            // switches to normal play.
            gameBoardEmpty = false;
            listIndex = cols;
            for (int x = 0; x < listIndex; x ++) {
                list[x] = x;
            }
        }

        // if the game board is not empty
        else {
            // Clears the column flags so lastSelection can map positions to list entries from here
            // on.
            initLastSelection(null);
        }

        // apply vertical shift if needed
        cnt = listIndex;
        for (int x = 0; x < cnt; x ++) {
            movePos = 0;
            // Walks the column from bottom to top; each sphere drops by the number of gaps found
            // below it. Example: bottom-up [A, -, -, B] moves B down 2 rows.
            lastPos = list[x] + ((rows - 1) * cols);
            for (pos = list[x]; pos <= lastPos; pos += cols) {
                if (field[pos][0] == -1) {
                    movePos ++;
                } else if (movePos > 0) {
                    newPos = pos - (cols * movePos);
                    field[newPos][0] = field[pos][0];
                    field[newPos][1] = field[pos][1];
                    field[pos][0] = -1;
                    field[pos][1] = 0;
                    lastSelectionList[tmpSelectionLen][0] = Logic.ACTION_CHANGE_POS;
                    lastSelectionList[tmpSelectionLen][1] = pos;
                    lastSelectionList[tmpSelectionLen][2] = newPos;
                    tmpSelectionLen ++;
                    // Lets the later column and row shifts update this entry instead of adding a
                    // second one.
                    lastSelection[newPos] = tmpSelectionLen - 1;
                }
            }

            // type 2: new spheres appear from top of the column
            if (movePos > 0 && type == 2 && gen.getLength() > 0) {
                int addNum;
                // Fills at most the freed cells, and no more than the generator has left.
                if (gen.getLength() > movePos) {
                    addNum = movePos;
                } else {
                    addNum = gen.getLength();
                }
                totalSpheres += addNum;
                for (int i = 0; i < addNum; i ++) {
                    newType = gen.get();
                    // The first new sphere takes the lowest freed cell, and the last takes the top
                    // cell.
                    newPos = lastPos - ((movePos - (i + 1)) * cols);
                    field[newPos][0] = newType;
                    field[newPos][1] = 0;
                    // The start positions lie above the top row, outside the field, and are used
                    // only for the entry animation. Example: cols = 10, rows = 14, column 3:
                    // lastPos = 133; with movePos = 2 the spheres go 143→123 and 153→133.
                    addPos = lastPos + ((i + 1) * cols);
                    lastSelectionList[tmpSelectionLen][0] = Logic.ACTION_ADD;
                    lastSelectionList[tmpSelectionLen][1] = addPos;
                    lastSelectionList[tmpSelectionLen][2] = newPos;
                    lastSelectionList[tmpSelectionLen][3] = newType;
                    lastSelectionList[tmpSelectionLen][4] = 0;
                    lastSelectionList[tmpSelectionLen][5] = 0;
                    tmpSelectionLen ++;
                    lastSelection[newPos] = tmpSelectionLen - 1;
                }
            }
        }

        // apply horizontal shift if needed
        movePos = moveCols(lastSelection);

        // types 3, 5 and 6: add spheres from right
        switch (type) {
            // movePos now counts the empty columns that moveCols left on the right. Each one is
            // refilled from the right, up to rows spheres.
            case 3:
            case 5:
            case 6:
                // it can add spheres only if something was deleted and there are already items in the sequence array
                if (movePos > 0 && gen.getLength() > 0) {
                    for (col = 0; col < movePos; col ++) {

                        int addNum;
                        if (gen.getLength() > rows) {
                            addNum = rows;
                        } else {
                            addNum = gen.getLength();
                        }

                        for (int row = 0; row < addNum; row ++) {
                            totalSpheres ++;
                            // The start position is given in a grid widened by movePos columns,
                            // and that width is stored in entry [4] so the board can decode it.
                            // Example: cols = 10, movePos = 2, col 0, row 1: newPos = 18, addPos =
                            // 22, which is row 1, column 10 of the 12-wide grid.
                            addPos = cols + col + ((cols+movePos)*row);
                            newPos = cols - (movePos - col) + (cols*row);
                            newType = gen.get();
                            field[newPos][0] = newType;
                            field[newPos][1] = 0;
                            lastSelectionList[tmpSelectionLen][0] = Logic.ACTION_ADD;
                            lastSelectionList[tmpSelectionLen][1] = addPos;
                            lastSelectionList[tmpSelectionLen][2] = newPos;
                            lastSelectionList[tmpSelectionLen][3] = newType;
                            lastSelectionList[tmpSelectionLen][4] = cols + movePos;
                            lastSelectionList[tmpSelectionLen][5] = 0;
                            tmpSelectionLen ++;
                            lastSelection[newPos] = tmpSelectionLen - 1;
                        }
                        // Stops refilling columns once the generator reports nothing left.
                        if (gen.getLength() == 0) break;
                    }
                }
                break;
        }

        // shift the spheres left within the rows if needed
        shiftCols(lastSelection);

        // timeshifter mode: add more time
        if (!inStateRestoration && type == 6) {
            // Each sphere beyond the first two adds a second: removing 5 adds 3. This is skipped
            // in replay, because the saved time is restored separately.
            timeShifterTime += (lastSelectionPoints - 2);
            core.onLogicTimeChanged(timeShifterTime);
        }

        // update the field into the logic
        oldRotation = false;
        // Keeps the full action list so that undo() can invert it.
        oldSelection = lastSelectionList;
        oldSelectionLen = tmpSelectionLen;
        initLastSelection(null);

        // update the current score
        core.onLogicUpdateScore(lastSelectionPoints);

        // check for bonus based on the number of spheres deleted
        if (lastSelectionPoints >= MIN_POINTS_BONUS) {
            // A move of 5 or more spheres extends the streak; a smaller move resets it below.
            bonusState ++;
            lastBonusPoints = 0;

            // bonus type 2
            if (bonusState >= MIN_BONUS_STATE) {
                megaBonusCount ++;
                lastBonusPoints = getBonusPoints(bonusState);
                core.onLogicUpdateScore(lastBonusPoints);
                lastBonusType = Logic.BONUS_TYPE_2;
                lastBonusCount = bonusState;
            }

            // bonus type 1
            else {
                lastBonusType = Logic.BONUS_TYPE_1;
            }
        }

        // bonus type reset
        else {
            bonusState = 0;
        }
    }

    /**
     * Generates the bonus points for bonus type 2, based on the number of consecutive moves with bonus.
     * @param bonusState: the number of consecutive moves with at least 5 spheres deleted
     * @return: the generated bonus points
     */
    private int getBonusPoints(int bonusState) {
        // Example: streak 2 gives 7 points, streak 3 gives 8, streak 4 gives 9.
        return BONUS_POINTS_PER_STATE + (bonusState - MIN_BONUS_STATE);
    }

    /**
     * Moves the columns left over the empty columns and updates the field for this.
     * @param tmp: the list of spheres to be moved
     * @return: the number of empty columns
     */
    private int moveCols(int[] tmp) {
        // Checks only the bottom cell of each column. Since columns are packed downward, an empty
        // bottom cell means the whole column is empty.
        int movePos = 0;
        for (int pos = 0; pos < cols; pos ++) {
            if (field[pos][0] == -1) {
                movePos ++;
            } else if (movePos > 0) {
                int lastPos = pos + ((rows - 1) * cols);
                int tmpPos;
                for (tmpPos = pos; tmpPos <= lastPos; tmpPos += cols) {
                    if (field[tmpPos][0] != -1) {
                        int newPos = tmpPos - movePos;
                        field[newPos][0] = field[tmpPos][0];
                        field[newPos][1] = field[tmpPos][1];
                        field[tmpPos][0] = -1;
                        field[tmpPos][1] = 0;
                        // Spheres that already have an entry get their destination updated; any
                        // others get a new CHANGE_POS entry.
                        if (tmp[tmpPos] != -1) {
                            lastSelectionList[tmp[tmpPos]][2] = newPos;
                            tmp[newPos] = tmp[tmpPos];
                            tmp[tmpPos] = -1;
                        } else {
                            lastSelectionList[tmpSelectionLen][0] = Logic.ACTION_CHANGE_POS;
                            lastSelectionList[tmpSelectionLen][1] = tmpPos;
                            lastSelectionList[tmpSelectionLen][2] = newPos;
                            tmpSelectionLen ++;
                            tmp[newPos] = tmpSelectionLen - 1;
                        }
                    }
                }
            }
        }

        return movePos;
    }

    /**
     * Processes the current board and performs a shift of columns (if needed). The old field and the new field will have the same
     * number of spheres.
     * @param tmp: a list of spheres with the format: key=get the array index from from the 2-diminsional array tmpSelectionList,
     * value=from the 2-diminsional array tmpSelectionList get the array at index [0] which has to be marked as ACTION_CHANGE_POS
     */
    private void shiftCols(int[] tmp) {
        switch (type) {
            case 4:
            case 5:
            case 6:
                int movePos, pos, newPos, lastPos;
                // Rows are processed bottom-up, so the cells below are already settled when a
                // sphere slides left and then drops as far as the empty cells beneath it allow.
                for (int row = 0; row < rows; row ++) {

                    // reset the moves count
                    movePos = 0;

                    // now check cols for spheres
                    lastPos = (row * cols) + cols;
                    for (pos = (row * cols); pos < lastPos; pos ++) {
                        if (field[pos][0] == -1) {
                            movePos ++;
                        } else if (movePos > 0) {

                            // check if can move the sphere on the same line
                            newPos = pos - movePos;

                            // check if can move the sphere down
                            if (row > 0 && field[newPos-cols][0] == -1) {
                                newPos = newPos - cols;
                                if (row-1 > 0) {
                                    for (int tmpPos = newPos-cols; tmpPos >= 0 && field[tmpPos][0] == -1; tmpPos = tmpPos - cols) {
                                        newPos = tmpPos;
                                    }
                                }
                            }

                            field[newPos][0] = field[pos][0];
                            field[newPos][1] = field[pos][1];
                            field[pos][0] = -1;
                            field[pos][1] = 0;
                            if (tmp[pos] != -1) {
                                lastSelectionList[tmp[pos]][2] = newPos;
                                tmp[newPos] = tmp[pos];
                                tmp[pos] = -1;
                            } else {
                                lastSelectionList[tmpSelectionLen][0] = Logic.ACTION_CHANGE_POS;
                                lastSelectionList[tmpSelectionLen][1] = pos;
                                lastSelectionList[tmpSelectionLen][2] = newPos;
                                tmpSelectionLen ++;
                                tmp[newPos] = tmpSelectionLen - 1;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Finds what spheres can be moved, so the spheres that in the next turn will be able to finish a move that deletes
     * spheres and send the map with movable spheres to be set as focusable if that is the case.
     */
    private void setFocusables() {
        int len = field.length;
        short[] focusables = new short[len];
        // One marking array is shared by the whole scan, so each group is flagged once, at its
        // highest-indexed member. Lone spheres are marked as visited but never flagged.
        int[] selection = new int[140];
        initLastSelection(selection);
        for (int x = len - 1; x >= 0; x --) {
            if (checkPos(x, selection, null, 0) >= 2) {
                focusables[x] = 1;
            }
        }
        core.onLogicSetFocusables(focusables);
    }

    /**
     * Checks if is game over.
     * @return: true if is game over, false if the game is not over
     */
    private boolean checkGameOver() {
        // game over check, if there are no more spheres to move
        if (core.onLogicCheckGameOver() || isGameOver()) {
            releaseTimeShifterTimer();
            core.onLogicGameOver();
            return true;
        }

        return false;
    }

    /**
     * Checks if is game over.
     * @return: true if it is game over
     */
    private boolean isGameOver() {
        int row, col;
        int cnt = field.length;
        for (int pos = 0; pos < cnt; pos ++) {
            if (field[pos][0] != -1) {
                row = getRow(pos);
                col = getCol(pos, row);
                // Comparing each sphere with its right and upper neighbours covers every adjacent
                // pair once. Any equal pair means a move is still possible.
                if (col < cols && field[pos+1][0] != -1 && field[pos][0] == field[pos+1][0]) {
                    return false;
                } else if (row < rows && field[cols+pos][0] != -1 && field[pos][0] == field[cols+pos][0]) {
                    return false;
                }
            }
        }
        gameOverReason = GAME_OVER_REASON_STANDARD;
        return true;
    }

    /**
     * Sends a command to the game board to update the number of moves.
     */
    private void updateMovesCount() {
        // update moves count
        core.onLogicSetMovesCount();
    }

    public int getType() {
        return this.type;
    }
    public long getSeed() {
        return state.get(1).longValue();
    }
    public boolean getRotation() {
        return this.rotation;
    }
    public boolean getInStateRestoration() {
        return this.inStateRestoration;
    }

    /**
     * Based on the position on the grid, find the row for the value of it
     * @param pos: the index in the 2 dimensional sphere grid array
     * @return: the row
     */
    private int getRow(int pos) {
        // Example: cols = 10: position 9 gives row 1, and position 10 gives row 2.
        return (int)Math.ceil((pos + 1.0f) / cols);
    }

    /**
     * Based on the position on the grid and the row value, get the column
     * @param pos: the position into 2 dimensional sphere grid array
     * @param row: the row
     * @return: the column
     */
    private int getCol(int pos, int row) {
        // Example: cols = 10, position 9, row 1 gives column 10, the last column.
        return cols - ((row * cols) - (pos + 1));
    }

    /**
     * Initialize the lastSelection for a regular grid, which means that the empty positions on grid are set with the value -1
     * @param selection: the array to hold the selection into the field
     */
    private void initLastSelection(int[] selection) {
        if (selection == null) {
            // Allocates a fresh array rather than clearing the old one, because oldSelection and
            // the lists passed to Core may still refer to earlier arrays.
            lastSelection = new int[140];
            selection = lastSelection;
        }
        int len = selection.length;
        for (int x = 0; x < len; x ++) {
            selection[x] = -1;
        }
    }

    /**
     * Starts the timer.
     */
    private void initTimeShifterTimer() {
        timeShifterTimer = new Timer();
        // Ticks every second at a fixed rate, starting immediately.
        timeShifterTimer.scheduleAtFixedRate(new LogicTimerTask(this), 0, 1000);
    }
    private void releaseTimeShifterTimer() {
        if (timeShifterTimer != null) {
            timeShifterTimer.cancel();
            timeShifterTimer = null;
        }
    }
    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, so Logic
     * must be built on a thread that has a Looper.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onTimerTarget();
        }
    };
}
