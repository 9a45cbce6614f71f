/*
 * Builds test data for a live room. nextStep cycles a count through a fixed list of steps.
 * padSeats and padMembers fill a real list up to a target size with generated users whose ids,
 * names and numbers come from their position in the output.
 */
package com.calbetro.zagolive.room;

import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;

import java.util.ArrayList;
import java.util.List;

public final class TestLive
{
    public static final int VIEWERS = 12;

    /**
     * The cycle order of nextStep: after 0 it jumps to 2, then counts up to VIEWERS and wraps back
     * to 0.
     */
    private static final int[] STEPS = { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, VIEWERS };

    public static int nextStep(int current)
    {
        for (int i = 0; i < STEPS.length; i++) {
            if (STEPS[i] == current) {
                // Examples: 0 gives 2, 11 gives 12, and 12 sits at the last index, so (11 + 1) %
                // 12 wraps to 0. A value not in the list, such as 1, reaches the fallback below
                // and also gives 0.
                return STEPS[(i + 1) % STEPS.length];
            }
        }
        return STEPS[0];
    }

    private TestLive()
    {
    }

    public static List<RoomModels.Seat> padSeats(List<RoomModels.Seat> real, int target)
    {
        List<RoomModels.Seat> out = new ArrayList<>();
        for (RoomModels.Seat seat : real) {
            if (!seat.isEmpty()) {
                out.add(seat);
            }
        }
        // When enough seats are already occupied, the real list comes back unchanged, empty seats
        // included. Otherwise the result drops the empty seats and adds fakes.
        if (target <= out.size()) {
            return real;
        }
        // Every fake seat gets the same badge object, taken from the first occupied seat that has
        // one. It stays null if no seat has a badge.
        ApiModels.Decoration hostBadge = null;
        for (RoomModels.Seat seat : real) {
            if (!seat.isEmpty() && null != seat.user.badge) {
                hostBadge = seat.user.badge;
                break;
            }
        }
        int nextIndex = 0;
        for (RoomModels.Seat seat : out) {
            if (seat.index >= nextIndex) {
                nextIndex = seat.index + 1;
            }
        }
        while (out.size() < target) {
            int n = out.size();
            RoomModels.Seat fake = new RoomModels.Seat();
            // Fake indexes continue after the highest occupied seat index. With occupied seats 0
            // and 1, the fakes are 2, 3, and so on.
            fake.index = nextIndex++;
            fake.videoOn = false;
            // n is the output size before this fake is added. A fake is self-muted when n is a
            // multiple of 3. With n = 2, the uid is -1002 and diamonds is "95986".
            fake.isSelfMuted = n % 3 == 0;
            RoomModels.SeatUser user = new RoomModels.SeatUser();
            user.id = "test_user_" + n;
            user.shortId = String.valueOf(1000 + n);
            user.name = "Test User " + n;
            user.diamonds = String.valueOf((long)n * 47993L);
            user.agoraUid = -(1000 + n);
            user.badge = hostBadge;
            fake.user = user;
            out.add(fake);
        }
        return out;
    }

    public static List<RoomModels.RoomMember> padMembers(List<RoomModels.RoomMember> real, int target)
    {
        // Unlike padSeats, this always returns a new list, even when real already meets the
        // target.
        List<RoomModels.RoomMember> out = new ArrayList<>(real);
        while (out.size() < target) {
            int n = out.size();
            RoomModels.RoomMember fake = new RoomModels.RoomMember();
            fake.id = "test_viewer_" + n;
            fake.shortId = String.valueOf(2000 + n);
            fake.name = "Test Viewer " + n;
            out.add(fake);
        }
        return out;
    }
}
