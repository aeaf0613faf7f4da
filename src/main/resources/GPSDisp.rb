text=The GPS connection is stopped. Press OK to search for GPS devices nearby, then choose yours in the list.
