package com.ralrazo.sharing.sync
